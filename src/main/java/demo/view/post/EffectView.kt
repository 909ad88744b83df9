/*
 * Wraps a filter so that each call can evaluate every parameter of one post-processing effect at a
 * given time and then run the filter. Curve texts from the effect are parsed and merged into one
 * MultiFCurve, and each parameter gets a typed sampler built from it. Named functions come from
 * compiled expressions first, then from those samplers. apply builds a lazy value map and hands it
 * to applyParameters before running the filter, and close destroys the filter.
 */
package demo.view.post

import demo.model.Parameter
import demo.model.post.Post
import demo.view.LazyMap
import demo.view.compile1
import io.github.oshai.kotlinlogging.KotlinLogging
import lib.efcurveOrNull
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.ColorBuffer
import org.openrndr.draw.Filter
import org.openrndr.extra.fcurve.CompoundFCurve
import org.openrndr.extra.fcurve.MultiFCurve
import org.openrndr.extra.fcurve.boolean_
import org.openrndr.extra.fcurve.double_
import org.openrndr.extra.fcurve.int_
import org.openrndr.extra.fcurve.rgba
import org.openrndr.extra.fcurve.vector2
import org.openrndr.extra.fcurve.vector3
import org.openrndr.extra.fcurve.vector4
import org.openrndr.math.Vector2
import org.openrndr.math.Vector3
import org.openrndr.math.Vector4

private val logger = KotlinLogging.logger { }

internal class EffectView<T>(
        val filter: T,
        val effect: Post.Pipeline.Effect,
        val parameters: Map<String, Parameter>,
        val applyParameters: (T, Map<String, Parameter>, LazyMap<String, Any>) -> Unit,
        val context: (s: String) -> Any?
) : AutoCloseable where T : Filter {

    /**
     * Lazily wraps the caller's lookup so compiled expressions can resolve names against the outer
     * context.
     */
    val environment: (name: String) -> Any? by lazy {
        {
            context(it)
        }
    }
    val efcurves = effect.fcurves.mapValues {
        // Each curve text is parsed with a callback that logs on error, and the results are kept
        // under their original curve names.
        efcurveOrNull(it.value) { logger.error { "krka" } }
    }
    val mfcurves = MultiFCurve(efcurves)

    /**
     * One sampler per parameter: keys name curves in mfcurves, and defaults fill in where a curve
     * is absent. rgba and vec4 read four keys and defaults, vec3 three, vec2 two, and the rest
     * one. An unknown type throws while the view is constructed.
     */
    val samplers: Map<String, CompoundFCurve<out Any>> = parameters.mapValues {
        val p = it.value
        // "int" truncates toward zero, e.g. 2.7 becomes 2.
        when (p.type) {
            "int" -> mfcurves.int_(p.keys[0], p.defaults[0].toInt())
            "rgba" -> mfcurves.rgba(
                p.keys[0],
                p.keys[1],
                p.keys[2],
                p.keys[3],
                ColorRGBa(p.defaults[0],
                    p.defaults[1],
                    p.defaults[2],
                    p.defaults[3]))
            "vec2" -> mfcurves.vector2(
                p.keys[0],
                p.keys[1],
                Vector2(
                    p.defaults[0],
                    p.defaults[1])
            )

            "vec3" -> mfcurves.vector3(
                p.keys[0],
                p.keys[1],
                p.keys[2],
                Vector3(
                    p.defaults[0],
                    p.defaults[1],
                    p.defaults[2])
            )

            "vec4" -> mfcurves.vector4(
                p.keys[0],
                p.keys[1],
                p.keys[2],
                p.keys[3],
                Vector4(
                    p.defaults[0],
                    p.defaults[1],
                    p.defaults[2],
                    p.defaults[3]))

            "boolean" -> mfcurves.boolean_(p.keys[0], p.defaults[0] > 0.0)
            "double", "float" -> mfcurves.double_(p.keys[0], p.defaults[0])
            else -> error("type not supported '${p.type}'")
        }
    }

    /**
     * Each entry is built on its first lookup, and a name found in neither effect.functions nor
     * samplers throws at that point.
     */
    val functions: LazyMap<String, (Double) -> Any> =
        LazyMap { functionName ->
            // compiled expression first, falling back to the parameter's curve sampler
            effect.functions[functionName]?.let { it.compile1<Double, Any>(Double.NaN, environment) }
                ?: (samplers[functionName] ?: error("no such function $functionName")).sampler()
        }

    fun apply(time: Double, inputs: List<ColorBuffer>, outputs: List<ColorBuffer>, overrides: Map<String, Any>) {

        // Resolution order for a name: an override wins, then a compiled function (only if the
        // effect declares it), then the sampler evaluated with the overrides, and otherwise NaN.
        // Values are computed only when applyParameters asks for them.
        val valueMap = LazyMap<String, Any> { v ->
            overrides[v] ?: effect.functions[v]?.let { functions[v] }?.invoke(time) ?: samplers[v]?.value(time, overrides) ?: Double.NaN
        }
        // Parameters are pushed before the filter runs, so the filter draws with values for this
        // time.
        applyParameters(filter, parameters, valueMap)
        filter.apply(inputs.toTypedArray(), outputs.toTypedArray())
    }

    override fun close() {
        // The view owns the filter, so closing it destroys the filter.
        filter.destroy()
    }
}
