/*
 * Produces a rectified contour of a layer's path for a given time, with named animation curves
 * driving its shape. Each subclass builds it differently in provide: Path transforms a fixed
 * contour, FftPath spectrally filters the contour and then transforms it, and BlendPath mixes
 * consecutive contours and then transforms the result. provideCached keeps only the most recent
 * time's result. environment answers contour queries against the time-zero contour and passes
 * other names on to the layer view.
 */
package demo.view

import demo.model.Layer
import io.github.oshai.kotlinlogging.KotlinLogging
import lib.efcurveOrNull
import lib.mix
import lib.skewX
import lib.skewY
import lib.spectralFilter
import org.openrndr.extra.fcurve.MultiFCurve
import org.openrndr.extra.fcurve.boolean_
import org.openrndr.extra.fcurve.double_
import org.openrndr.extra.fcurve.int_
import org.openrndr.extra.fcurve.vector2
import org.openrndr.extra.fcurve.vector3
import org.openrndr.extra.shapes.blend.splitForBlend
import org.openrndr.extra.shapes.rectify.RectifiedContour
import org.openrndr.extra.shapes.rectify.rectified
import org.openrndr.math.Matrix44
import org.openrndr.math.Vector2
import org.openrndr.math.Vector3
import org.openrndr.math.smoothstep
import org.openrndr.math.transforms.buildTransform
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sign

private val logger = KotlinLogging.logger { }

sealed class PathView(val path: Layer.Path, val layerView: LayerView) {

    /**
     * length, pose and position all read the contour at time 0.0, so a query evicts whatever other
     * time was cached.
     */
    val environment by lazy {
        { n: String ->
            when (n) {
                "length" -> provideCached(0.0).contour.length
                "pose" -> { t: Double -> provideCached(0.0).pose(t) }
                "position" -> { t: Double -> provideCached(0.0).position(t) }
                else -> layerView.environment(n)
            }
        }
    }

    /**
     * Starting at positive infinity makes the first finite request a miss; a NaN time never equals
     * itself and recomputes on every call.
     */
    private var cacheTime: Double = Double.POSITIVE_INFINITY
    private var cachedContour: RectifiedContour? = null

    val animation = Animation(path.fcurves)

    /**
     * Holds a single entry, so alternating between two times recomputes on each call.
     */
    fun provideCached(time: Double): RectifiedContour {
        if (time != cacheTime) {
            cacheTime = time
            cachedContour = provide(time)
        }
        return cachedContour ?: throw IllegalStateException("cache failure")
    }

    abstract fun provide(time: Double): RectifiedContour

    class Path(path: Layer.Path, val rectified: RectifiedContour, layerView: LayerView) : PathView(path, layerView) {

        override fun provide(time: Double): RectifiedContour {

            val transform = animation.transform(time)

            // With the default curves the transform is the identity, and the precomputed contour
            // is returned as is, without re-rectifying.
            return if (transform != Matrix44.IDENTITY) {
                rectified.contour.transform(transform).rectified()
            } else {
                rectified
            }
        }
    }

    class FftPath(path: Layer.Path, val rectified: RectifiedContour, layerView: LayerView) : PathView(path, layerView) {
        override fun provide(time: Double): RectifiedContour {
            val lpc = animation.fftLowPass(time)
            val hpc = animation.fftHighPass(time)

            fun filter(t: Double): Double {
                // With the edges reversed, lp is 1 at or below lpc − 0.1 and 0 at or above lpc; hp
                // is 0 up to hpc − 0.1 and 1 from hpc. With the defaults (1 and 0), every t ≥ 0
                // passes.
                val lp = smoothstep(lpc, lpc - 0.1, t)
                val hp = smoothstep(hpc - 0.1, hpc, t)
                return max(lp, hp)
            }

            // The curve gives an exponent: the default 6 yields 2^6 = 64.
            val res = animation.fftResolution(time).let { 2.0.pow(it.toDouble()).toInt() }
            return rectified.contour.spectralFilter(
                res,
                animation.fftNormalize(time),
                animation.fftSmooth(time),
                ::filter
            ).transform(animation.transform(time)).rectified()
        }
    }

    class BlendPath(path: Layer.Path, rectifieds: List<RectifiedContour>, layerView: LayerView) :
        PathView(path, layerView) {

        /**
         * n contours give n − 1 pairs, each made compatible for mixing.
         */
        val splits: List<Pair<RectifiedContour, RectifiedContour>> =
            rectifieds.zipWithNext().map { (a, b) -> a.splitForBlend(b) to b.splitForBlend(a) }

        override fun provide(time: Double): RectifiedContour {
            val b = animation.blend(time)
            // blend 2.3 with three pairs gives pair 2 at 0.3; blend 3.0 is clamped to pair 2, and
            // because 2 < 3 the factor is 1.0, the last contour.
            val blendIndex = b.toInt().coerceIn(splits.indices)

            val blendFactor = when {
                blendIndex < b.toInt() -> 1.0
                else -> {
                    val d = animation.blend(time) % 1.0
                    // Kotlin's % keeps the dividend's sign, so a fraction of −0.3 becomes 0.7.
                    if (d != 0.0 && d.sign != 1.0.sign) d + 1.0 else d
                }
            }
            val (split0, split1) = splits[blendIndex]

            return split0.contour.mix(split1.contour, blendFactor).transform(animation.transform(time)).rectified()
        }
    }

    /**
     * Each curve expression is parsed, and parse errors are passed to the logger.
     */
    class Animation(fcurves: Map<String, String>) : MultiFCurve(fcurves.mapValues {
        efcurveOrNull(it.value) { e ->
            logger.error(e) { }
        }
    }) {
        val blend = double_("blend", 0.0).sampler()
        val fftResolution = int_("fft-resolution", 6).sampler()
        val fftLowPass = double_("fft-low-pass", 1.0).sampler()
        val fftHighPass = double_("fft-high-pass", 0.0).sampler()
        val fftNormalize = boolean_("fft-normalize", true).sampler()
        val fftSmooth = boolean_("fft-smooth", true).sampler()
        val rotation = vector3("rx", "ry", "rz", Vector3.ZERO).sampler()
        val translation = vector3("x", "y", "z", Vector3.ZERO).sampler()
        val skew = vector2("skew-x", "skew-y", Vector2.ZERO).sampler()
        val scale = double_("scale", 1.0).sampler()

        // Zero skew, translation and rotation parts and a zero scale add no step, so all-default
        // curves leave the identity that Path.provide tests for.
        fun transform(time: Double): Matrix44 {
            return buildTransform {
                val s = skew(time)
                if (s.x != 0.0) skewX(s.x)
                if (s.y != 0.0) skewY(s.y)
                val t = translation(time)
                if (t != Vector3.ZERO) translate(t)
                val r = rotation(time)
                if (r.z != 0.0) rotate(Vector3.UNIT_Z, r.z)
                if (r.y != 0.0) rotate(Vector3.UNIT_Y, r.y)
                if (r.x != 0.0) rotate(Vector3.UNIT_X, r.x)
                // Qualified because a bare scale here would resolve to the builder's scale
                // operation, not the sampler.
                val sc = this@Animation.scale(time)
                if (sc != 0.0) scale(sc)
            }
        }
    }
}
