// Stands in for ORX's orx-shapes (splines), which can't be had here.
package org.openrndr.extra.shapes.splines

import org.openrndr.math.Vector2
import org.openrndr.shape.Segment2D
import org.openrndr.shape.ShapeContour
import kotlin.math.max
import kotlin.math.pow

/** A Catmull-Rom spline through [points]; [alpha] 0.5 is centripetal. */
class CatmullRomChain2(val points: List<Vector2>, val alpha: Double, val closed: Boolean) {
    /** The chain as cubic Bezier segments, one between each pair of neighbouring points. */
    val segments: List<Segment2D>
        get() {
            val n = points.size
            if (n < 2) return emptyList()
            fun p(i: Int): Vector2 = when {
                closed -> points[((i % n) + n) % n]
                i < 0 -> points[0] * 2.0 - points[1]
                i >= n -> points[n - 1] * 2.0 - points[n - 2]
                else -> points[i]
            }
            return List(if (closed) n else n - 1) { i ->
                val p0 = p(i - 1); val p1 = p(i); val p2 = p(i + 1); val p3 = p(i + 2)
                val t1 = knot(p0, p1); val t2 = t1 + knot(p1, p2); val t3 = t2 + knot(p2, p3)
                val d = t2 - t1
                val m1 = ((p1 - p0) / t1 - (p2 - p0) / t2 + (p2 - p1) / d) * d
                val m2 = ((p2 - p1) / d - (p3 - p1) / (t3 - t1) + (p3 - p2) / (t3 - t2)) * d
                Segment2D(p1, p1 + m1 / 3.0, p2 - m2 / 3.0, p2)
            }
        }

    private fun knot(a: Vector2, b: Vector2) = max(a.distanceTo(b).pow(alpha), 1e-9)
}

fun List<Vector2>.catmullRom(alpha: Double = 0.5, closed: Boolean) = CatmullRomChain2(this, alpha, closed)

fun CatmullRomChain2.toContour(): ShapeContour = ShapeContour.fromSegments(segments, closed)
