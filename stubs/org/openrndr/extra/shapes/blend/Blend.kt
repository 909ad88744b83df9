// Stands in for ORX's orx-shapes (blend), which can't be had here.
package org.openrndr.extra.shapes.blend

import org.openrndr.extra.shapes.rectify.RectifiedContour
import org.openrndr.extra.shapes.rectify.rectified
import org.openrndr.shape.Segment2D
import org.openrndr.shape.ShapeContour
import kotlin.math.floor

/** Normalized arc lengths of the contour's segment joints. */
private fun RectifiedContour.joints(): List<Double> {
    val n = contour.segments.size
    return (0..n).map { inverseRectify(it / n.toDouble()) }
}

/**
 * This contour cut at its own joints and at [other]'s (both by normalized arc length), one
 * segment per piece: `a.splitForBlend(b)` and `b.splitForBlend(a)` have the same segment count.
 */
fun RectifiedContour.splitForBlend(other: RectifiedContour): RectifiedContour {
    val cuts = (joints() + other.joints()).sorted().fold(mutableListOf<Double>()) { acc, u ->
        if (acc.isEmpty() || u - acc.last() > 1e-9) acc.add(u)
        acc
    }
    val n = contour.segments.size
    val segments = cuts.zipWithNext().map { (u0, u1) ->
        val t0 = rectify(u0) * n
        val t1 = rectify(u1) * n
        val i = floor((t0 + t1) / 2.0).toInt().coerceIn(0, n - 1)
        contour.segments[i].sub((t0 - i).coerceIn(0.0, 1.0), (t1 - i).coerceIn(0.0, 1.0))
    }
    return ShapeContour.fromSegments(segments, contour.closed).rectified()
}

/**
 * Blend towards [other], the blend factor given per normalized arc length by [blendFunction]:
 * segment by segment when both have as many segments, otherwise through evenly spaced points.
 */
fun RectifiedContour.mix(other: RectifiedContour, blendFunction: (Double) -> Double): ShapeContour {
    val a = contour.segments
    val b = other.contour.segments
    if (a.size == b.size) {
        val n = a.size
        return ShapeContour.fromSegments(a.indices.map { i ->
            val u0 = inverseRectify(i / n.toDouble())
            val u1 = inverseRectify((i + 1) / n.toDouble())
            val f = List(4) { blendFunction(u0 + (u1 - u0) * it / 3.0) }
            val sa = a[i].cubic
            val sb = b[i].cubic
            Segment2D(
                sa.start.mix(sb.start, f[0]), sa.control[0].mix(sb.control[0], f[1]),
                sa.control[1].mix(sb.control[1], f[2]), sa.end.mix(sb.end, f[3])
            )
        }, contour.closed && other.contour.closed)
    }
    val count = maxOf(a.size, b.size) * 8 + 1
    return ShapeContour.fromPoints(List(count) {
        val u = it / (count - 1.0)
        position(u).mix(other.position(u), blendFunction(u))
    }, false)
}
