// Stands in for ORX's orx-shapes (hobbycurve), which can't be had here.
package org.openrndr.extra.shapes.hobbycurve

import org.openrndr.math.Vector2
import org.openrndr.shape.Segment2D
import org.openrndr.shape.ShapeContour
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Hobby's curve through [points] (tension 1): the angles at the knots are chosen so the mock
 * curvature is continuous; [curl] sets the curvature at the ends of an open curve relative to
 * its neighbour (0 is straight at the ends, 1 is round).
 */
fun hobbyCurve(points: List<Vector2>, closed: Boolean, curl: Double = 0.0): ShapeContour {
    if (points.size < 2) return ShapeContour.EMPTY
    val z = if (closed && points.first() == points.last()) points.dropLast(1) else points
    val n = z.size
    val segs = if (closed) n else n - 1
    val chord = List(segs) { z[(it + 1) % n] - z[it] }
    val d = DoubleArray(segs) { chord[it].length }
    val angle = DoubleArray(segs) { atan2(chord[it].y, chord[it].x) }
    // turning angle of the chords at each knot, in -PI..PI
    fun psi(k: Int): Double {
        if (!closed && (k <= 0 || k >= n - 1)) return 0.0
        var a = angle[k % segs] - angle[(k - 1 + segs) % segs]
        while (a > PI) a -= 2 * PI
        while (a <= -PI) a += 2 * PI
        return a
    }

    // unknowns: theta at each knot; on an open curve the last one stands for -phi at the end
    val a = DoubleArray(n); val b = DoubleArray(n); val c = DoubleArray(n); val r = DoubleArray(n)
    for (k in 0 until n) {
        if (!closed && k == 0) {
            if (segs == 1) { b[k] = 1.0; continue }
            b[k] = -(2 + curl); c[k] = -(1 + 2 * curl); r[k] = (1 + 2 * curl) * psi(1)
        } else if (!closed && k == n - 1) {
            a[k] = 1 + 2 * curl; b[k] = 2 + curl
            if (segs == 1) { a[k] = 0.0; b[k] = 1.0 }
        } else {
            val dp = d[(k - 1 + segs) % segs]
            val dn = d[k % segs]
            a[k] = 1 / dp; b[k] = 2 / dp + 2 / dn; c[k] = 1 / dn
            r[k] = -2 * psi(k) / dp - psi((k + 1) % n) / dn
        }
    }
    val theta = if (closed) solveCyclic(a, b, c, r) else solveTridiagonal(a, b, c, r)

    val out = List(segs) { k ->
        val k1 = (k + 1) % n
        val th = theta[k]
        val ph = if (!closed && k1 == n - 1) -theta[k1] else -psi(k1) - theta[k1]
        val p0 = z[k]
        val p1 = z[k1]
        Segment2D(p0, p0 + chord[k].rotated(th) * velocity(th, ph), p1 - chord[k].rotated(-ph) * velocity(ph, th), p1)
    }
    return ShapeContour.fromSegments(out, closed)
}

@JvmName("hobbyCurveOf")
fun List<Vector2>.hobbyCurve(closed: Boolean, curl: Double = 0.0): ShapeContour = hobbyCurve(this, closed, curl)

private fun Vector2.rotated(a: Double) = Vector2(x * cos(a) - y * sin(a), x * sin(a) + y * cos(a))

/**
 * Hobby's velocity: the control distance relative to the chord for start angle [t] and end angle [p],
 * at most 4 (as METAFONT bounds it; near reversals the denominator goes to 0).
 */
private fun velocity(t: Double, p: Double): Double {
    val sqrt5 = sqrt(5.0)
    val num = 2 + sqrt(2.0) * (sin(t) - sin(p) / 16) * (sin(p) - sin(t) / 16) * (cos(t) - cos(p))
    val den = 3 * (1 + 0.5 * (sqrt5 - 1) * cos(t) + 0.5 * (3 - sqrt5) * cos(p))
    return if (num >= 4 * den) 4.0 else num / den
}

private fun solveTridiagonal(a: DoubleArray, b: DoubleArray, c: DoubleArray, r: DoubleArray): DoubleArray {
    val n = r.size
    val cp = DoubleArray(n); val rp = DoubleArray(n); val x = DoubleArray(n)
    for (i in 0 until n) {
        val den = b[i] - if (i > 0) a[i] * cp[i - 1] else 0.0
        cp[i] = c[i] / den
        rp[i] = (r[i] - if (i > 0) a[i] * rp[i - 1] else 0.0) / den
    }
    for (i in n - 1 downTo 0) x[i] = rp[i] - if (i < n - 1) cp[i] * x[i + 1] else 0.0
    return x
}

/** Cyclic tridiagonal system (a[0] and c[n-1] wrap around), by Sherman-Morrison. */
private fun solveCyclic(a: DoubleArray, b: DoubleArray, c: DoubleArray, r: DoubleArray): DoubleArray {
    val n = r.size
    if (n < 3) return DoubleArray(n)
    val gamma = -b[0]
    val bb = b.copyOf()
    bb[0] = b[0] - gamma
    bb[n - 1] = b[n - 1] - a[0] * c[n - 1] / gamma
    val aa = a.copyOf().also { it[0] = 0.0 }
    val cc = c.copyOf().also { it[n - 1] = 0.0 }
    val x = solveTridiagonal(aa, bb, cc, r)
    val u = DoubleArray(n).also { it[0] = gamma; it[n - 1] = c[n - 1] }
    val zz = solveTridiagonal(aa, bb, cc, u)
    val f = (x[0] + a[0] * x[n - 1] / gamma) / (1 + zz[0] + a[0] * zz[n - 1] / gamma)
    return DoubleArray(n) { x[it] - f * zz[it] }
}
