// Stands in for ORX's orx-shapes (rectify), which can't be had here.
package org.openrndr.extra.shapes.rectify

import org.openrndr.math.Matrix44
import org.openrndr.math.Vector2
import org.openrndr.shape.Path3D
import org.openrndr.shape.ShapeContour
import kotlin.math.floor

private const val SAMPLES_PER_SEGMENT = 50

/** Cumulative arc length at [samples] + 1 evenly spaced contour parameters; step k is the distance from sample k - 1 to k. */
internal class ArcTable(private val samples: Int, step: (Int) -> Double) {
    private val cum = DoubleArray(samples + 1).also { for (k in 1..samples) it[k] = it[k - 1] + step(k) }
    val length: Double get() = cum[samples]

    /** Contour parameter at the normalized arc length [u]. */
    fun rectify(u: Double): Double {
        if (length == 0.0) return u.coerceIn(0.0, 1.0)
        val target = u.coerceIn(0.0, 1.0) * length
        var lo = 0
        var hi = samples
        while (hi - lo > 1) {
            val m = (lo + hi) / 2
            if (cum[m] <= target) lo = m else hi = m
        }
        val span = cum[hi] - cum[lo]
        return (lo + if (span == 0.0) 0.0 else (target - cum[lo]) / span) / samples
    }

    /** Normalized arc length at the contour parameter [t]. */
    fun inverseRectify(t: Double): Double {
        if (length == 0.0) return t.coerceIn(0.0, 1.0)
        val x = t.coerceIn(0.0, 1.0) * samples
        val k = floor(x).toInt().coerceAtMost(samples - 1)
        return (cum[k] + (cum[k + 1] - cum[k]) * (x - k)) / length
    }
}

/** Wraps [u] into 0..1 on closed curves, clamps it on open ones. */
internal fun wrap(u: Double, closed: Boolean) = if (closed) u - floor(u) else u.coerceIn(0.0, 1.0)

/** A contour parametrised by normalized arc length: u = 0.5 is halfway along its length. */
class RectifiedContour(val contour: ShapeContour) {
    private val n = contour.segments.size * SAMPLES_PER_SEGMENT
    private val table = ArcTable(n) { k -> contour.position(k / n.toDouble()).distanceTo(contour.position((k - 1) / n.toDouble())) }

    fun rectify(u: Double): Double = table.rectify(u)
    fun inverseRectify(t: Double): Double = table.inverseRectify(t)

    fun position(u: Double): Vector2 = contour.position(rectify(wrap(u, contour.closed)))

    fun pose(u: Double): Matrix44 = contour.pose(rectify(wrap(u, contour.closed)))

    /**
     * The part between arc lengths [u0] and [u1] (reversed when u1 < u0); on a closed contour the
     * range may lie or run past 0..1 and wraps.
     */
    fun sub(u0: Double, u1: Double): ShapeContour = when {
        u1 < u0 -> sub(u1, u0).reversed
        !contour.closed -> contour.sub(rectify(u0.coerceIn(0.0, 1.0)), rectify(u1.coerceIn(0.0, 1.0)))
        u1 - u0 >= 1.0 -> contour
        else -> contour.sub(rectify(wrap(u0, true)), rectify(wrap(u1, true)))
    }
}

/** A 3D path parametrised by normalized arc length. */
class RectifiedPath3D(val path: Path3D) {
    private val n = path.segments.size * SAMPLES_PER_SEGMENT
    private val table = ArcTable(n) { k -> path.position(k / n.toDouble()).distanceTo(path.position((k - 1) / n.toDouble())) }

    fun rectify(u: Double): Double = table.rectify(u)

    /** As [RectifiedContour.sub]. */
    fun sub(u0: Double, u1: Double): Path3D = when {
        u1 < u0 -> sub(u1, u0).reversed
        !path.closed -> path.sub(rectify(u0.coerceIn(0.0, 1.0)), rectify(u1.coerceIn(0.0, 1.0)))
        u1 - u0 >= 1.0 -> path
        else -> path.sub(rectify(wrap(u0, true)), rectify(wrap(u1, true)))
    }
}

fun ShapeContour.rectified(): RectifiedContour = RectifiedContour(this)
fun Path3D.rectified(): RectifiedPath3D = RectifiedPath3D(this)

/** Pieces of the contour between the normalized arc lengths [ts] (0 and 1 are added). */
fun RectifiedContour.splitAt(ts: List<Double>): List<ShapeContour> =
    (listOf(0.0) + ts.map { it.coerceIn(0.0, 1.0) } + 1.0).sorted().distinct().zipWithNext()
        .filter { (a, b) -> b > a }
        .map { (a, b) -> contour.sub(rectify(a), rectify(b)) }
