/*
 * Builds FCurves from efcurve expression strings and trims an FCurve to an x range. Each named
 * list constant becomes a one-argument index function the expression can call. Parse failures go
 * to onError, and efcurveOrDefault then tries a second string. subX maps each x bound to a segment
 * parameter through tForX, which solves the segment's cubic x polynomial with getCubicRoots.
 */
package lib

import org.openrndr.extra.expressions.FunctionExtensions
import org.openrndr.extra.fcurve.FCurve
import org.openrndr.extra.fcurve.efcurve
import org.openrndr.extra.fcurve.fcurve
import org.openrndr.math.Vector2
import org.openrndr.shape.Segment2D
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sqrt

fun efcurveOrNull(
    efcurve: String,
    constants: Map<String, Double> = emptyMap(),
    listConstants: Map<String, List<Double>> = emptyMap(),
    onError: (Throwable) -> Unit
): FCurve? {
    return try {
        // Index lookup truncates toward zero and clamps to the list bounds, e.g. size 3: 2.7 gives
        // 2, -1 gives 0, 10 gives 2; an empty list gives 0.0.
        val listFunctions = listConstants.mapValues { (_, v) -> { i: Double -> v.getOrElse(i.toInt().coerceAtMost(v.lastIndex).coerceAtLeast(0)) { 0.0 } } }
        // functions1 holds one-argument functions, so an expression reads a list element as
        // name(i).
        val functions = FunctionExtensions(functions1 = listFunctions)
        fcurve(efcurve(efcurve, constants, functions))
    } catch (t: Throwable) {
        // Any Throwable is passed to onError and becomes null, so callers never see the exception.
        onError(t)
        null
    }
}

fun efcurveOrDefault(
    efcurve: String,
    default: String,
    constants: Map<String, Double> = emptyMap(),
    listConstants: Map<String, List<Double>> = emptyMap(),
    onError: (Throwable) -> Unit
): FCurve {
    return try {
        val listFunctions = listConstants.mapValues { (_, v) -> { i: Double -> v.getOrElse(i.toInt().coerceAtMost(v.lastIndex).coerceAtLeast(0)) { 0.0 } } }
        val functions = FunctionExtensions(functions1 = listFunctions)
        fcurve(efcurve(efcurve, constants, functions))
    } catch (t: Throwable) {
        onError(t)
        // If the default string also fails, onError is called a second time and error then throws
        // IllegalStateException.
        efcurveOrNull(default, constants, listConstants, onError) ?: error("default $default has errors")
    }
}


/**
 * Bounds clamp first, so an x outside the segment gives t 0 or 1. A straight segment from x 0 to x
 * 4 with x 1 gives 0.25. If the cubic has no root in [0, 1], the result is 0.0.
 */
private fun Segment2D.tForX(x: Double) : Double {
    if (x <= start.x) {
        return 0.0
    }
    if (x >= end.x) {
        return 1.0
    }
    if (linear) {
        return (x - start.x) / (end.x - start.x)
    } else {
        val cb = cubic
        // Subtracting x from every control x turns x(t) = x into a root search on the shifted
        // Bezier polynomial.
        val a = cb.start.x - x
        val b = cb.control[0].x - x
        val c = cb.control[1].x - x
        val d = cb.end.x - x
        // When several roots are accepted, the first one computed wins, not necessarily the
        // smallest.
        return getCubicRoots(a ,b, c, d).firstOrNull() ?: 0.0
    }
}

private fun accept(t: Double) = 0.0 <= t && t <= 1.0

private fun cuberoot(v: Double): Double {
    if (v < 0) {
        return -Math.pow(-v, 1.0/3.0)
    } else {
        return Math.pow(v, 1.0/3.0)
    }
}

fun approximately(a: Double, b: Double, epsilon: Double = 0.00000001) = abs(a - b) < epsilon

// roots in [0, 1] of the cubic bezier polynomial with the given control values
fun getCubicRoots(pa: Double, pb: Double, pc: Double, pd: Double): List<Double> {

    // Expands the Bernstein form into d t³ + a t² + b t + c.
    var a = 3 * pa - 6 * pb + 3 * pc
    var b = -3 * pa + 3 * pb
    var c = pa;
    val d = -pa + 3 * pb - 3 * pc + pd

    if (approximately(d, 0.0)) {

        if (approximately(a, 0.0)) {
            if (approximately(b, 0.0)) return emptyList()
            return listOf(-c / b).filter { accept(it) }
        }

        // A negative quadratic discriminant makes q NaN, and accept rejects NaN, so such roots
        // vanish.
        val q = sqrt(b * b - 4 * a * c)
        val a2 = 2 * a
        return listOf((q - b) / a2, (-b-q) / a2,).filter { accept(it) }
    }

    // Divides through by d, then uses Cardano with t = s − a/3 to get the depressed form s³ + p s
    // + q.
    a /= d
    b /= d
    c /= d

    var p = (3 * b - a * a) / 3
    var p3 = p / 3
    var q = (2 * a * a * a - 9 * a *  b + 27 * c) / 27
    var q2 = q / 2
    val discriminant = q2 * q2 + p3 * p3 * p3

    var u1 = 0.0
    var v1 = 0.0
    var root1 = 0.0
    var root2 = 0.0
    var root3 = 0.0
    // Three real roots, found with the trigonometric form. t is clamped so rounding never pushes
    // acos outside [-1, 1].
    if (discriminant < 0.0) {
        val mp3 = -p / 3
        val mp33 = mp3 * mp3 * mp3
        val r = sqrt(mp33)
        val t = -q / (2 * r)

        val cosphi = if (t < -1.0) {
            -1.0
        } else if (t > 1.0) {
            1.0
        } else {
            t
        }

        val phi = acos(cosphi)
        val crtr = cuberoot(r)
        val t1 = 2 * crtr

        root1 = t1 * cos(phi / 3) - a / 3
        root2 = t1 * cos((phi + 2 * PI) / 3) - a / 3
        root3 = t1 * cos((phi + 4 * PI) / 3) - a / 3

        return listOf(root1, root2, root3).filter { accept(it) }
    }

    // Exact zero gives a double root plus a single root.
    if (discriminant == 0.0) {
        u1 = if (q2 < 0.0) cuberoot(-q2) else -cuberoot(q2)
        root1 = 2 * u1 - a/3
        root2 = -u1 -a/3
        return listOf(root1, root2).filter { accept (it) }
    }

    // Positive discriminant gives only one real root.
    val sd = sqrt(discriminant)

    u1 = cuberoot(sd - q2)
    v1 = cuberoot(sd + q2)
    root1 = u1 - v1 - a/3;

    return listOf(root1).filter { accept(it) }
}

fun FCurve.subX(x0: Double, x1: Double): FCurve {

    // pick what segments we assume are inside
    val sc = segments.filter { it.end.x >= x0 && it.start.x < x1 }

    // cut the first and last sc segments
    val cut = when (sc.size) {
        0 -> sc
        1 -> {
            listOf(sc[0].sub(sc[0].tForX(x0), sc[0].tForX(x1)))
        }
        else -> {
            // The first segment is trimmed from x0 and the last up to x1. Middle segments are kept
            // whole.
            listOf(sc.first().sub(sc[0].tForX(x0), 1.0))+ sc.subList(1, sc.lastIndex) + listOf(sc.last().sub(0.0, sc.last().tForX(x1)))
        }
    }

    // extend with a flat segment when the last segment ends short of the target x
    val cutPlusOne =
        if (cut.isEmpty() || cut.last().end.x - x1 > -1e-6) {
            cut
        } else {
            // A flat segment holds the last y out to x1. For example, a curve ending at x 5 with
            // x1 8 gains a segment from (5, y) to (8, y).
            cut + listOf(Segment2D(cut.last().end, Vector2(x1, cut.last().end.y)))
        }

    // Drops zero-length pieces, such as sub(1.0, 1.0) when x0 equals a segment's end x.
    return FCurve(cutPlusOne.filter { it.length > 0.0 })
}
