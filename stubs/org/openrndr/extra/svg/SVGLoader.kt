// Stands in for ORX's orx-svg, which can't be had here.
package org.openrndr.extra.svg

import org.openrndr.color.ColorRGBa
import org.openrndr.extra.composition.Composition
import org.openrndr.extra.composition.CompositionNode
import org.openrndr.extra.composition.GroupNode
import org.openrndr.extra.composition.ShapeNode
import org.openrndr.extra.composition.Style
import org.openrndr.math.Matrix44
import org.openrndr.math.Vector2
import org.openrndr.shape.Segment2D
import org.openrndr.shape.Shape
import org.openrndr.shape.ShapeContour
import org.w3c.dom.Element
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Reads the groups and the path, rect, circle, ellipse, line, polyline and polygon elements of an
 * SVG file into a [Composition], with their ids, transforms, fills, strokes and stroke widths
 * (from attributes or `style`, inherited as in SVG: fill black and stroke none by default).
 */
fun loadSVG(file: File): Composition {
    val factory = DocumentBuilderFactory.newInstance()
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    val root = factory.newDocumentBuilder().parse(file).documentElement
    // The root's width, height and viewBox are not applied, though SVG maps the content through
    // the viewBox.
    return Composition(readNode(root, Style(ColorRGBa.BLACK, null, 1.0)) ?: GroupNode())
}

private fun readNode(e: Element, inherited: Style): CompositionNode? {
    val css = e.getAttribute("style").split(';').filter { ':' in it }
        .associate { it.substringBefore(':').trim() to it.substringAfter(':').trim() }
    fun property(name: String) = css[name] ?: e.getAttribute(name).takeIf { it.isNotEmpty() }
    // Only fill, stroke and stroke-width are read: SVG's opacity, fill-opacity, stroke-opacity and
    // fill-rule have no effect here, and neither do style sheets or class selectors.
    val style = Style(
        property("fill").let { if (it == null) inherited.fill else parseColor(it, inherited.fill) },
        property("stroke").let { if (it == null) inherited.stroke else parseColor(it, inherited.stroke) },
        property("stroke-width")?.let { number(it) } ?: inherited.strokeWeight
    )
    fun d(name: String) = number(e.getAttribute(name))
    // Elements not listed here, such as use or text, give null and are dropped with everything
    // under them; a rect's rx and ry are not read, so corners that SVG rounds come out square.
    val node: CompositionNode = when (e.tagName.substringAfter(':')) {
        "svg", "g" -> GroupNode().also { g ->
            val children = e.childNodes
            for (i in 0 until children.length) (children.item(i) as? Element)?.let { readNode(it, style) }?.let { g.add(it) }
        }
        "path" -> ShapeNode(parsePath(e.getAttribute("d")))
        "rect" -> ShapeNode(ShapeContour.fromPoints(listOf(
            Vector2(d("x"), d("y")), Vector2(d("x") + d("width"), d("y")),
            Vector2(d("x") + d("width"), d("y") + d("height")), Vector2(d("x"), d("y") + d("height"))), true).shape)
        "circle" -> ShapeNode(ellipse(d("cx"), d("cy"), d("r"), d("r")))
        "ellipse" -> ShapeNode(ellipse(d("cx"), d("cy"), d("rx"), d("ry")))
        "line" -> ShapeNode(ShapeContour.fromPoints(listOf(Vector2(d("x1"), d("y1")), Vector2(d("x2"), d("y2"))), false).shape)
        "polyline", "polygon" -> ShapeNode(ShapeContour.fromPoints(
            numbers(e.getAttribute("points")).chunked(2).filter { it.size == 2 }.map { Vector2(it[0], it[1]) },
            e.tagName.endsWith("polygon")).shape)
        else -> return null
    }
    node.id = e.getAttribute("id").takeIf { it.isNotEmpty() }
    node.transform = parseTransform(e.getAttribute("transform"))
    node.style = style
    return node
}

private val numberPattern = Regex("[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?")

/**
 * Takes the first number and drops any unit, so 10mm and 50% read as 10 and 50, with none of SVG's
 * unit or percentage conversion.
 */
private fun number(s: String) = numberPattern.find(s)?.value?.toDouble() ?: 0.0
private fun numbers(s: String) = numberPattern.findAll(s).map { it.value.toDouble() }.toList()

private val namedColors = mapOf(
    "black" to 0x000000, "white" to 0xffffff, "red" to 0xff0000, "green" to 0x008000, "blue" to 0x0000ff,
    "yellow" to 0xffff00, "gray" to 0x808080, "grey" to 0x808080, "orange" to 0xffa500
)

/** A colour, null for `none`; values it doesn't know keep [inherited]. */
private fun parseColor(s: String, inherited: ColorRGBa?): ColorRGBa? {
    val v = s.trim().lowercase()
    return when {
        v == "none" || v == "transparent" -> null
        v.startsWith("#") && v.length == 4 -> ColorRGBa.fromHex(v.drop(1).map { "$it$it" }.joinToString("").toInt(16))
        v.startsWith("#") && v.length == 7 -> ColorRGBa.fromHex(v.drop(1).toInt(16))
        // rgb() percentages are divided by 255 like plain values, while rgba(), hsl(), eight-digit
        // hex and colour names other than these nine keep the inherited colour.
        v.startsWith("rgb(") -> numbers(v).let { ColorRGBa(it[0] / 255.0, it[1] / 255.0, it[2] / 255.0) }
        else -> namedColors[v]?.let { ColorRGBa.fromHex(it) } ?: inherited
    }
}

private fun affine(a: Double, b: Double, c: Double, d: Double, e: Double, f: Double) =
    Matrix44(c0r0 = a, c1r0 = c, c3r0 = e, c0r1 = b, c1r1 = d, c3r1 = f, c2r2 = 1.0, c3r3 = 1.0)

private fun parseTransform(s: String): Matrix44 =
    Regex("(\\w+)\\s*\\(([^)]*)\\)").findAll(s).fold(Matrix44.IDENTITY) { m, r ->
        val a = numbers(r.groupValues[2])
        m * when (r.groupValues[1]) {
            "matrix" -> affine(a[0], a[1], a[2], a[3], a[4], a[5])
            "translate" -> affine(1.0, 0.0, 0.0, 1.0, a[0], a.getOrElse(1) { 0.0 })
            "scale" -> affine(a[0], 0.0, 0.0, a.getOrElse(1) { a[0] }, 0.0, 0.0)
            "rotate" -> {
                val r0 = a[0] * PI / 180.0
                val cx = a.getOrElse(1) { 0.0 }
                val cy = a.getOrElse(2) { 0.0 }
                affine(1.0, 0.0, 0.0, 1.0, cx, cy) * affine(cos(r0), sin(r0), -sin(r0), cos(r0), 0.0, 0.0) *
                        affine(1.0, 0.0, 0.0, 1.0, -cx, -cy)
            }
            "skewX" -> affine(1.0, 0.0, tan(a[0] * PI / 180.0), 1.0, 0.0, 0.0)
            "skewY" -> affine(1.0, tan(a[0] * PI / 180.0), 0.0, 1.0, 0.0, 0.0)
            else -> Matrix44.IDENTITY
        }
    }

private fun ellipse(cx: Double, cy: Double, rx: Double, ry: Double): Shape {
    val k = 0.5522847498307936
    val c = Vector2(cx, cy)
    val p = listOf(Vector2(rx, 0.0), Vector2(0.0, ry), Vector2(-rx, 0.0), Vector2(0.0, -ry))
    return ShapeContour.fromSegments((0 until 4).map {
        val a = p[it]
        val b = p[(it + 1) % 4]
        Segment2D(c + a, c + a + b * k, c + b + a * k, c + b)
    }, true).shape
}

/** The contours of SVG path data; each subpath is one contour. */
private fun parsePath(d: String): Shape {
    val tokens = Regex("[MmLlHhVvCcSsQqTtAaZz]|" + numberPattern.pattern).findAll(d).map { it.value }.toList()
    val contours = mutableListOf<ShapeContour>()
    var segments = mutableListOf<Segment2D>()
    var cursor = Vector2.ZERO
    var start = Vector2.ZERO
    var lastControl: Vector2? = null
    var command = 'M'
    var i = 0
    fun next() = tokens[i++].toDouble()
    fun point(relative: Boolean) = Vector2(next(), next()).let { if (relative) it + cursor else it }
    fun finish(closed: Boolean) {
        if (closed && cursor.distanceTo(start) > 1e-9) segments.add(Segment2D(cursor, start))
        if (segments.isNotEmpty()) contours.add(ShapeContour.fromSegments(segments, closed))
        segments = mutableListOf()
    }
    while (i < tokens.size) {
        if (tokens[i][0].isLetter()) command = tokens[i++][0]
        val rel = command.isLowerCase()
        var control: Vector2? = null
        when (command.uppercaseChar()) {
            'M' -> {
                finish(false)
                cursor = point(rel); start = cursor
                command = if (rel) 'l' else 'L'
            }
            'L' -> point(rel).let { segments.add(Segment2D(cursor, it)); cursor = it }
            'H' -> Vector2(next() + if (rel) cursor.x else 0.0, cursor.y).let { segments.add(Segment2D(cursor, it)); cursor = it }
            'V' -> Vector2(cursor.x, next() + if (rel) cursor.y else 0.0).let { segments.add(Segment2D(cursor, it)); cursor = it }
            'C', 'S' -> {
                val c0 = if (command.uppercaseChar() == 'C') point(rel) else cursor * 2.0 - (lastControl ?: cursor)
                val c1 = point(rel)
                val end = point(rel)
                segments.add(Segment2D(cursor, c0, c1, end)); cursor = end; control = c1
            }
            'Q', 'T' -> {
                val c0 = if (command.uppercaseChar() == 'Q') point(rel) else cursor * 2.0 - (lastControl ?: cursor)
                val end = point(rel)
                segments.add(Segment2D(cursor, c0, end)); cursor = end; control = c0
            }
            'A' -> {
                val rx = next(); val ry = next(); val angle = next(); val large = next() != 0.0; val sweep = next() != 0.0
                val end = point(rel)
                segments.addAll(arc(cursor, end, rx, ry, angle, large, sweep)); cursor = end
            }
            'Z' -> { finish(true); cursor = start }
        }
        lastControl = control
    }
    finish(false)
    return Shape(contours)
}

/** An SVG elliptical arc as cubic segments of at most 90 degrees each. */
private fun arc(p0: Vector2, p1: Vector2, rx0: Double, ry0: Double, angle: Double, large: Boolean, sweep: Boolean): List<Segment2D> {
    if (rx0 == 0.0 || ry0 == 0.0 || p0 == p1) return listOf(Segment2D(p0, p1))
    val phi = angle * PI / 180.0
    val cp = cos(phi); val sp = sin(phi)
    val h = (p0 - p1) / 2.0
    val x1 = cp * h.x + sp * h.y
    val y1 = -sp * h.x + cp * h.y
    var rx = abs(rx0); var ry = abs(ry0)
    val l = x1 * x1 / (rx * rx) + y1 * y1 / (ry * ry)
    if (l > 1) { rx *= sqrt(l); ry *= sqrt(l) }
    val num = rx * rx * ry * ry - rx * rx * y1 * y1 - ry * ry * x1 * x1
    val f = sqrt(maxOf(0.0, num / (rx * rx * y1 * y1 + ry * ry * x1 * x1))) * if (large == sweep) -1.0 else 1.0
    val cxp = f * rx * y1 / ry
    val cyp = -f * ry * x1 / rx
    val c = Vector2(cp * cxp - sp * cyp, sp * cxp + cp * cyp) + (p0 + p1) / 2.0
    fun ang(ux: Double, uy: Double, vx: Double, vy: Double): Double {
        val a = acos(((ux * vx + uy * vy) / (sqrt(ux * ux + uy * uy) * sqrt(vx * vx + vy * vy))).coerceIn(-1.0, 1.0))
        return if (ux * vy - uy * vx < 0) -a else a
    }
    val t0 = ang(1.0, 0.0, (x1 - cxp) / rx, (y1 - cyp) / ry)
    var dt = ang((x1 - cxp) / rx, (y1 - cyp) / ry, (-x1 - cxp) / rx, (-y1 - cyp) / ry)
    if (!sweep && dt > 0) dt -= 2 * PI
    if (sweep && dt < 0) dt += 2 * PI
    val n = ceil(abs(dt) / (PI / 2) - 1e-9).toInt().coerceAtLeast(1)
    val step = dt / n
    val k = 4.0 / 3.0 * tan(step / 4)
    fun at(t: Double) = Vector2(rx * cos(t), ry * sin(t)).let { Vector2(cp * it.x - sp * it.y, sp * it.x + cp * it.y) + c }
    fun tangent(t: Double) = Vector2(-rx * sin(t), ry * cos(t)).let { Vector2(cp * it.x - sp * it.y, sp * it.x + cp * it.y) }
    return List(n) {
        val a = t0 + it * step
        val b = a + step
        Segment2D(if (it == 0) p0 else at(a), at(a) + tangent(a) * k, at(b) - tangent(b) * k, if (it == n - 1) p1 else at(b))
    }
}
