// Stands in for OPENRNDR's org.openrndr.shape, which can't be had here.
package org.openrndr.shape

import org.openrndr.math.Vector3

/** A linear, quadratic or cubic Bezier segment in 3D. */
data class Segment3D(val start: Vector3, val control: List<Vector3>, val end: Vector3) {
    /**
     * The library's Segment3D also has length, derivative and direction, which this stub lacks;
     * here only position, split, sub and reverse exist.
     */
    constructor(start: Vector3, end: Vector3) : this(start, emptyList(), end)

    private val points: List<Vector3> get() = listOf(start) + control + end

    fun position(t: Double): Vector3 {
        val p = points
        val u = 1.0 - t
        return when (p.size) {
            2 -> p[0] * u + p[1] * t
            3 -> p[0] * (u * u) + p[1] * (2 * u * t) + p[2] * (t * t)
            else -> p[0] * (u * u * u) + p[1] * (3 * u * u * t) + p[2] * (3 * u * t * t) + p[3] * (t * t * t)
        }
    }

    fun split(t: Double): Array<Segment3D> {
        val (a, b) = splitGeneric(points, t) { x, y, f -> x.mix(y, f) }
        return arrayOf(Segment3D(a.first(), a.subList(1, a.size - 1), a.last()), Segment3D(b.first(), b.subList(1, b.size - 1), b.last()))
    }

    fun sub(t0: Double, t1: Double): Segment3D {
        if (t0 > t1) return sub(t1, t0).reverse
        val right = if (t0 <= 0.0) this else split(t0)[1]
        if (t1 >= 1.0) return right
        val u = if (t0 >= 1.0) 0.0 else (t1 - t0) / (1.0 - t0)
        return right.split(u)[0]
    }

    val reverse: Segment3D get() = Segment3D(end, control.reversed(), start)
}

/** A chain of 3D segments; t in 0..1 spreads evenly over the segments. */
data class Path3D(val segments: List<Segment3D>, val closed: Boolean) {
    companion object {
        fun fromSegments(segments: List<Segment3D>, closed: Boolean) = Path3D(segments, closed)

        fun fromPoints(points: List<Vector3>, closed: Boolean): Path3D {
            val segs = points.zipWithNext { a, b -> Segment3D(a, b) } +
                    if (closed && points.size > 1 && points.first() != points.last()) listOf(Segment3D(points.last(), points.first())) else emptyList()
            return Path3D(segs, closed)
        }
    }

    val empty: Boolean get() = segments.isEmpty()
    val reversed: Path3D get() = Path3D(segments.reversed().map { it.reverse }, closed)

    private fun segment(t: Double): Pair<Int, Double> {
        val n = segments.size
        val u = t.coerceIn(0.0, 1.0) * n
        val i = kotlin.math.floor(u).toInt().coerceAtMost(n - 1)
        return i to (u - i)
    }

    fun position(t: Double): Vector3 = segment(t).let { (i, u) -> segments[i].position(u) }

    /** The part between [t0] and [t1]; on a closed path t0 > t1 goes across the start. */
    fun sub(t0: Double, t1: Double): Path3D {
        if (empty || t0 == t1) return Path3D(emptyList(), false)
        if (t0 > t1) {
            return if (closed) Path3D(sub(t0, 1.0).segments + sub(0.0, t1).segments, false) else sub(t1, t0).reversed
        }
        val (i0, u0) = segment(t0)
        val (i1, u1) = segment(t1)
        val segs = if (i0 == i1) listOf(segments[i0].sub(u0, u1)) else
            listOf(segments[i0].sub(u0, 1.0)) + segments.subList(i0 + 1, i1) +
                    (if (u1 > 0.0) listOf(segments[i1].sub(0.0, u1)) else emptyList())
        return Path3D(segs, false)
    }
}
