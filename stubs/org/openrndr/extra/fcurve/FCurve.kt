// Stands in for ORX orx-fcurve, which can't be had here.
package org.openrndr.extra.fcurve

import org.openrndr.math.Vector2
import org.openrndr.shape.Rectangle
import org.openrndr.shape.Segment2D
import org.openrndr.shape.ShapeContour
import org.openrndr.shape.bounds

/** A function of time: segments with x as time and y as value, in time order. */
class FCurve(val segments: List<Segment2D>) {
    val start: Double get() = segments.firstOrNull()?.start?.x ?: 0.0
    val end: Double get() = segments.lastOrNull()?.end?.x ?: 0.0
    val duration: Double get() = end - start

    /** Before the first segment the first value holds, after the last the last value holds. */
    fun value(t: Double): Double {
        val s = segments.lastOrNull { it.start.x <= t } ?: return segments.firstOrNull()?.start?.y ?: 0.0
        return when {
            t >= s.end.x -> s.end.y
            s.linear -> s.start.y + (s.end.y - s.start.y) * (t - s.start.x) / (s.end.x - s.start.x)
            else -> {
                // bisection for the bezier parameter whose x is t
                var a = 0.0
                var b = 1.0
                repeat(50) { val m = (a + b) / 2.0; if (s.position(m).x < t) a = m else b = m }
                s.position((a + b) / 2.0).y
            }
        }
    }

    /** With normalized, 0..1 spans the curve from start to end. */
    fun sampler(normalized: Boolean = false): (Double) -> Double =
        { t -> value(if (normalized) start + t * duration else t) }

    val bounds: Rectangle get() = segments.map { it.bounds }.bounds

    /** The curve as contours (split where it jumps), each point p placed at p * scale + offset. */
    fun contours(scale: Vector2, offset: Vector2): List<ShapeContour> {
        val groups = mutableListOf<MutableList<Segment2D>>()
        for (s in segments) {
            val m = Segment2D(s.start * scale + offset, s.control.map { it * scale + offset }, s.end * scale + offset)
            if (groups.lastOrNull()?.last()?.end == m.start) groups.last() += m else groups += mutableListOf(m)
        }
        return groups.map { ShapeContour.fromSegments(it, false) }
    }
}

private val token = Regex("[A-Za-z]|[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")

/**
 * Parses the fcurve language: commands followed by numbers, separated by spaces or commas. Upper
 * case is absolute (x a time, y a value), lower case relative to the current point. `M y` sets the
 * value, `H x` holds it, `L x y` a line, `C x0 y0 x1 y1 x y` / `S x1 y1 x y` cubics, `Q x0 y0 x y` /
 * `T x y` quadratics (S and T reflect the previous control). Numbers after a command's own repeat it.
 */
fun fcurve(text: String): FCurve {
    require(token.replace(text, "").all { it.isWhitespace() || it == ',' }) { "invalid characters in fcurve '$text'" }
    val tokens = token.findAll(text).map { it.value }.toList()
    val segments = mutableListOf<Segment2D>()
    var p = Vector2.ZERO
    var cubicControl: Vector2? = null
    var quadControl: Vector2? = null
    var cmd = ' '
    var i = 0
    fun num(): Double = tokens.getOrNull(i++)?.toDoubleOrNull() ?: error("number expected in fcurve '$text'")
    while (i < tokens.size) {
        if (tokens[i][0].isLetter()) cmd = tokens[i++][0]
        val rel = cmd.isLowerCase()
        val s = p
        fun pt() = Vector2(num(), num()).let { if (rel) s + it else it }
        var cc: Vector2? = null
        var qc: Vector2? = null
        when (cmd.lowercaseChar()) {
            'm' -> p = Vector2(s.x, num() + if (rel) s.y else 0.0)
            'h' -> { p = Vector2(num() + if (rel) s.x else 0.0, s.y); segments += Segment2D(s, p) }
            'l' -> { p = pt(); segments += Segment2D(s, p) }
            'c' -> { val c0 = pt(); cc = pt(); p = pt(); segments += Segment2D(s, c0, cc, p) }
            's' -> { val c0 = cubicControl?.let { s * 2.0 - it } ?: s; cc = pt(); p = pt(); segments += Segment2D(s, c0, cc, p) }
            'q' -> { qc = pt(); p = pt(); segments += Segment2D(s, qc, p) }
            't' -> { qc = quadControl?.let { s * 2.0 - it } ?: s; p = pt(); segments += Segment2D(s, qc, p) }
            else -> error("unknown command '$cmd' in fcurve '$text'")
        }
        cubicControl = cc
        quadControl = qc
    }
    // a curve without segments, or ending in a move, ends in a point at the last value
    if (segments.lastOrNull()?.end != p) segments += Segment2D(p, p)
    return FCurve(segments)
}
