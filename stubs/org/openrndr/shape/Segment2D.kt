// Stands in for OPENRNDR's org.openrndr.shape, which can't be had here.
package org.openrndr.shape

import org.openrndr.math.Matrix44
import org.openrndr.math.Vector2
import org.openrndr.math.YPolarity
import kotlin.math.abs
import kotlin.math.sqrt

/** A linear (no control points), quadratic (one) or cubic (two) Bezier segment. */
data class Segment2D(val start: Vector2, val control: List<Vector2>, val end: Vector2, val corner: Boolean = false) {
    /**
     * The library's Segment2D also has nearest, offset and equidistantPositions, none of which
     * this stub has.
     */
    constructor(start: Vector2, end: Vector2) : this(start, emptyList(), end)
    constructor(start: Vector2, c0: Vector2, end: Vector2) : this(start, listOf(c0), end)
    constructor(start: Vector2, c0: Vector2, c1: Vector2, end: Vector2, corner: Boolean = false) : this(start, listOf(c0, c1), end, corner)

    val linear: Boolean get() = control.isEmpty()

    /** All points: start, controls, end. */
    private val points: List<Vector2> get() = listOf(start) + control + end

    fun position(t: Double): Vector2 = bezier(points, t)

    fun derivative(t: Double): Vector2 = bezierDerivative(points, t)

    fun direction(t: Double): Vector2 = derivative(t).normalized.let { if (it == Vector2.ZERO) (end - start).normalized else it }

    fun normal(t: Double, polarity: YPolarity): Vector2 = direction(t).perpendicular(polarity)

    /** Columns: tangent, normal, z, position. */
    fun pose(t: Double, polarity: YPolarity): Matrix44 {
        val d = direction(t)
        val n = d.perpendicular(polarity)
        val p = position(t)
        return Matrix44(d.x, n.x, 0.0, p.x, d.y, n.y, 0.0, p.y, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0)
    }

    /** Split at [t] into two segments (de Casteljau). */
    fun split(t: Double): Array<Segment2D> {
        val (a, b) = splitPoints(points, t)
        return arrayOf(fromPoints(a, corner), fromPoints(b, corner))
    }

    /** The part between [t0] and [t1]. */
    fun sub(t0: Double, t1: Double): Segment2D {
        if (t0 > t1) return sub(t1, t0).reverse
        val right = if (t0 <= 0.0) this else split(t0)[1]
        if (t1 >= 1.0) return right
        val u = if (t0 >= 1.0) 0.0 else (t1 - t0) / (1.0 - t0)
        return right.split(u)[0]
    }

    val reverse: Segment2D get() = Segment2D(end, control.reversed(), start, corner)

    val length: Double
        get() = if (linear) start.distanceTo(end) else {
            var l = 0.0
            var prev = start
            for (i in 1..LENGTH_STEPS) {
                val p = position(i / LENGTH_STEPS.toDouble()); l += p.distanceTo(prev); prev = p
            }
            l
        }

    /** Tight bounds, from the ends and the extrema where the derivative is zero. */
    val bounds: Rectangle
        get() = (listOf(0.0, 1.0) + extremaT(points.map { it.x }) + extremaT(points.map { it.y })).map { position(it) }.bounds

    /** The same curve as a cubic segment. */
    val cubic: Segment2D
        get() = when (control.size) {
            0 -> Segment2D(start, start.mix(end, 1.0 / 3.0), start.mix(end, 2.0 / 3.0), end, corner)
            1 -> Segment2D(start, start + (control[0] - start) * (2.0 / 3.0), end + (control[0] - end) * (2.0 / 3.0), end, corner)
            else -> this
        }

    fun transform(m: Matrix44): Segment2D =
        Segment2D((m * start.xy01).xy, control.map { (m * it.xy01).xy }, (m * end.xy01).xy, corner)

    operator fun times(f: Double) = Segment2D(start * f, control.map { it * f }, end * f, corner)
    operator fun plus(o: Segment2D): Segment2D {
        if (control.size != o.control.size) return cubic + o.cubic
        return Segment2D(start + o.start, control.zip(o.control) { a, b -> a + b }, end + o.end, corner)
    }

    /** Points along the segment, subdivided until each piece is within [distanceTolerance] of its chord. */
    fun adaptivePositions(distanceTolerance: Double): List<Vector2> {
        if (linear) return listOf(start, end)
        val out = mutableListOf(start)
        flatten(0.0, 1.0, start, end, distanceTolerance, 0, out)
        return out
    }

    private fun flatten(t0: Double, t1: Double, p0: Vector2, p1: Vector2, tol: Double, depth: Int, out: MutableList<Vector2>) {
        val tm = (t0 + t1) / 2.0
        val pm = position(tm)
        val q1 = position(t0 + (t1 - t0) * 0.25)
        val q3 = position(t0 + (t1 - t0) * 0.75)
        val flat = maxOf(distanceToLine(pm, p0, p1), distanceToLine(q1, p0, p1), distanceToLine(q3, p0, p1)) <= tol
        if (depth >= 16 || (flat && depth >= 1)) {
            out.add(p1)
        } else {
            flatten(t0, tm, p0, pm, tol, depth + 1, out)
            flatten(tm, t1, pm, p1, tol, depth + 1, out)
        }
    }

    companion object {
        internal const val LENGTH_STEPS = 100
        private fun fromPoints(p: List<Vector2>, corner: Boolean) = Segment2D(p.first(), p.subList(1, p.size - 1), p.last(), corner)
    }
}

private fun distanceToLine(p: Vector2, a: Vector2, b: Vector2): Double {
    val d = b - a
    val l = d.length
    return if (l == 0.0) p.distanceTo(a) else abs(d cross (p - a)) / l
}

internal fun bezier(p: List<Vector2>, t: Double): Vector2 {
    val u = 1.0 - t
    return when (p.size) {
        2 -> p[0] * u + p[1] * t
        3 -> p[0] * (u * u) + p[1] * (2 * u * t) + p[2] * (t * t)
        else -> p[0] * (u * u * u) + p[1] * (3 * u * u * t) + p[2] * (3 * u * t * t) + p[3] * (t * t * t)
    }
}

internal fun bezierDerivative(p: List<Vector2>, t: Double): Vector2 {
    val u = 1.0 - t
    return when (p.size) {
        2 -> p[1] - p[0]
        3 -> (p[1] - p[0]) * (2 * u) + (p[2] - p[1]) * (2 * t)
        else -> (p[1] - p[0]) * (3 * u * u) + (p[2] - p[1]) * (6 * u * t) + (p[3] - p[2]) * (3 * t * t)
    }
}

/** de Casteljau split of a control polygon (any dimension, via [lerp]). */
internal fun <T> splitGeneric(p: List<T>, t: Double, lerp: (T, T, Double) -> T): Pair<List<T>, List<T>> {
    val left = mutableListOf(p.first())
    val right = mutableListOf(p.last())
    var level = p
    while (level.size > 1) {
        level = level.zipWithNext { a, b -> lerp(a, b, t) }
        left.add(level.first())
        right.add(0, level.last())
    }
    return left to right
}

private fun splitPoints(p: List<Vector2>, t: Double) = splitGeneric(p, t) { a, b, f -> a.mix(b, f) }

/** Parameters in (0, 1) where the derivative of the 1-D Bezier with coefficients [c] is zero. */
internal fun extremaT(c: List<Double>): List<Double> {
    val roots = when (c.size) {
        3 -> {
            val d = c[0] - 2 * c[1] + c[2]
            if (d == 0.0) emptyList() else listOf((c[0] - c[1]) / d)
        }
        4 -> {
            // derivative / 3 = a t^2 + b t + k
            val a = -c[0] + 3 * c[1] - 3 * c[2] + c[3]
            val b = 2 * (c[0] - 2 * c[1] + c[2])
            val k = c[1] - c[0]
            if (abs(a) < 1e-12) {
                if (b == 0.0) emptyList() else listOf(-k / b)
            } else {
                val disc = b * b - 4 * a * k
                if (disc < 0.0) emptyList() else listOf((-b + sqrt(disc)) / (2 * a), (-b - sqrt(disc)) / (2 * a))
            }
        }
        else -> emptyList()
    }
    return roots.filter { it > 0.0 && it < 1.0 }
}

/** [count] points evenly spaced by arc length along the polyline [poly], both ends included. */
internal fun equidistant(poly: List<Vector2>, count: Int): List<Vector2> {
    if (count <= 0 || poly.isEmpty()) return emptyList()
    if (count == 1) return listOf(poly.first())
    val cum = DoubleArray(poly.size)
    for (i in 1 until poly.size) cum[i] = cum[i - 1] + poly[i].distanceTo(poly[i - 1])
    val total = cum.last()
    var j = 1
    return (0 until count).map { i ->
        val target = total * i / (count - 1)
        while (j < poly.size - 1 && cum[j] < target) j++
        if (j >= poly.size) poly.last() else {
            val span = cum[j] - cum[j - 1]
            if (span == 0.0) poly[j] else poly[j - 1].mix(poly[j], ((target - cum[j - 1]) / span).coerceIn(0.0, 1.0))
        }
    }
}
