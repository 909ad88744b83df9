// Stands in for OPENRNDR's org.openrndr.shape, which can't be had here.
package org.openrndr.shape

import org.openrndr.math.Matrix44
import org.openrndr.math.Vector2
import org.openrndr.math.YPolarity
import org.openrndr.math.transforms.TransformBuilder
import org.openrndr.math.transforms.buildTransform
import kotlin.math.floor

/** A chain of segments; t in 0..1 spreads evenly over the segments (segment i covers i/n..(i+1)/n). */
data class ShapeContour(
    val segments: List<Segment2D>,
    val closed: Boolean,
    val polarity: YPolarity = YPolarity.CW_NEGATIVE_Y
) {
    companion object {
        val EMPTY = ShapeContour(emptyList(), false)

        fun fromSegments(segments: List<Segment2D>, closed: Boolean) =
            ShapeContour(segments, closed)

        /** Straight segments through [points]; closed adds the segment back to the first point. */
        fun fromPoints(points: List<Vector2>, closed: Boolean, polarity: YPolarity = YPolarity.CW_NEGATIVE_Y): ShapeContour {
            if (points.isEmpty()) return EMPTY
            val segs = points.zipWithNext { a, b -> Segment2D(a, b) } +
                    if (closed && points.first() != points.last()) listOf(Segment2D(points.last(), points.first())) else emptyList()
            return ShapeContour(segs, closed, polarity)
        }
    }

    val empty: Boolean get() = segments.isEmpty()

    /** The way the contour turns, from the sign of its area over [adaptivePositions] (y down: positive is clockwise on screen). */
    val winding: Winding
        get() = adaptivePositions().zipWithNext { a, b -> a cross b }.sum().let { if (it >= 0.0) Winding.CLOCKWISE else Winding.COUNTER_CLOCKWISE }
    val length: Double get() = segments.sumOf { it.length }
    val bounds: Rectangle get() = if (empty) Rectangle.EMPTY else segments.map { it.bounds }.bounds
    val shape: Shape get() = Shape(listOf(this))
    val reversed: ShapeContour get() = ShapeContour(segments.reversed().map { it.reverse }, closed, polarity)

    /** Segment index and the t within it for contour [t]. */
    private fun segment(t: Double): Pair<Int, Double> {
        val n = segments.size
        val u = t.coerceIn(0.0, 1.0) * n
        val i = floor(u).toInt().coerceAtMost(n - 1)
        return i to (u - i)
    }

    fun position(t: Double): Vector2 = segment(t).let { (i, u) -> segments[i].position(u) }
    fun normal(t: Double): Vector2 = segment(t).let { (i, u) -> segments[i].normal(u, polarity) }
    fun pose(t: Double): Matrix44 = segment(t).let { (i, u) -> segments[i].pose(u, polarity) }

    /** The part between [t0] and [t1]; on a closed contour t0 > t1 goes across the start. */
    fun sub(t0: Double, t1: Double): ShapeContour {
        if (empty) return EMPTY
        if (t0 == t1) return EMPTY
        if (t0 > t1) {
            return if (closed) ShapeContour(sub(t0, 1.0).segments + sub(0.0, t1).segments, false, polarity)
            else sub(t1, t0).reversed
        }
        val (i0, u0) = segment(t0)
        val (i1, u1) = segment(t1)
        val segs = if (i0 == i1) listOf(segments[i0].sub(u0, u1)) else
            listOf(segments[i0].sub(u0, 1.0)) + segments.subList(i0 + 1, i1) +
                    (if (u1 > 0.0) listOf(segments[i1].sub(0.0, u1)) else emptyList())
        return ShapeContour(segs, false, polarity)
    }

    fun transform(builder: TransformBuilder.() -> Unit): ShapeContour = transform(buildTransform(builder))
    fun transform(m: Matrix44): ShapeContour = if (m == Matrix44.IDENTITY) this else ShapeContour(segments.map { it.transform(m) }, closed, polarity)

    /** Points along the contour, each segment flattened to within [distanceTolerance]. */
    fun adaptivePositions(distanceTolerance: Double = 0.5): List<Vector2> {
        if (empty) return emptyList()
        val out = mutableListOf(segments.first().start)
        for (s in segments) out.addAll(s.adaptivePositions(distanceTolerance).drop(1))
        return out
    }

    /** [pointCount] points evenly spaced by arc length, both ends included. */
    fun equidistantPositions(pointCount: Int): List<Vector2> = equidistant(adaptivePositions(0.05), pointCount)

    /** Straight segments through [adaptivePositions]. */
    fun sampleLinear(distanceTolerance: Double = 0.5): ShapeContour =
        fromPoints(adaptivePositions(distanceTolerance).let { if (closed && it.size > 1) it.dropLast(1) else it }, closed, polarity)
}

enum class Winding { CLOCKWISE, COUNTER_CLOCKWISE }

enum class ShapeTopology { CLOSED, OPEN, MIXED }

data class Shape(val contours: List<ShapeContour>) {
    val shape: Shape get() = this
    val bounds: Rectangle get() = contours.filter { !it.empty }.map { it.bounds }.bounds
    val topology: ShapeTopology
        get() = when {
            contours.all { it.closed } -> ShapeTopology.CLOSED
            contours.none { it.closed } -> ShapeTopology.OPEN
            else -> ShapeTopology.MIXED
        }

    /** Triangles filling each closed contour (ear clipping; holes are not cut out). */
    val triangulation: List<Triangle> get() = contours.filter { it.closed }.flatMap { triangulate(it.adaptivePositions()) }

    fun transform(m: Matrix44) = Shape(contours.map { it.transform(m) })
}
