// Stands in for OPENRNDR's org.openrndr.shape, which can't be had here.
package org.openrndr.shape

import org.openrndr.math.Vector2

/**
 * The library's Rectangle also has contains and area, which this stub lacks.
 */
data class Rectangle(val corner: Vector2, val width: Double, val height: Double) {
    constructor(x: Double, y: Double, width: Double, height: Double) : this(Vector2(x, y), width, height)

    val x: Double get() = corner.x
    val y: Double get() = corner.y
    val center: Vector2 get() = corner + Vector2(width / 2.0, height / 2.0)

    /** The point at [u], [v] (0..1) across the rectangle. */
    fun position(u: Double, v: Double) = corner + Vector2(u * width, v * height)

    val contour: ShapeContour
        get() = ShapeContour.fromPoints(
            listOf(corner, corner + Vector2(width, 0.0), corner + Vector2(width, height), corner + Vector2(0.0, height)), true
        )
    fun contour(): ShapeContour = contour

    /** The part from [position] ([u0], [v0]) to [position] ([u1], [v1]). */
    fun sub(u0: Double, v0: Double, u1: Double, v1: Double): Rectangle {
        val a = position(u0, v0)
        val b = position(u1, v1)
        return Rectangle(a, b.x - a.x, b.y - a.y)
    }

    fun intersects(o: Rectangle) = x < o.x + o.width && o.x < x + width && y < o.y + o.height && o.y < y + height

    fun offsetEdges(offset: Double, offsetY: Double = offset) =
        Rectangle(x - offset, y - offsetY, width + 2 * offset, height + 2 * offsetY)

    fun movedBy(delta: Vector2) = Rectangle(corner + delta, width, height)

    companion object {
        val EMPTY = Rectangle(0.0, 0.0, 0.0, 0.0)
    }
}

data class IntRectangle(val x: Int, val y: Int, val width: Int, val height: Int)

/** Bounding rectangle of the points. */
val List<Vector2>.bounds: Rectangle
    get() {
        if (isEmpty()) return Rectangle.EMPTY
        val minX = minOf { it.x }; val minY = minOf { it.y }
        return Rectangle(minX, minY, maxOf { it.x } - minX, maxOf { it.y } - minY)
    }

/** Bounding rectangle of the rectangles. */
val List<Rectangle>.bounds: Rectangle
    @JvmName("rectanglesBounds")
    get() = flatMap { listOf(it.corner, it.corner + Vector2(it.width, it.height)) }.bounds

/**
 * The library's Circle also has contains, which this stub lacks.
 */
data class Circle(val center: Vector2, val radius: Double) {
    val bounds: Rectangle get() = Rectangle(center - Vector2(radius, radius), radius * 2, radius * 2)

    /** Four cubic quarter arcs, clockwise on screen, starting at the top. */
    val contour: ShapeContour
        get() {
            val k = 0.5522847498307936 * radius
            val c = center
            val pts = listOf(
                Vector2(c.x, c.y - radius), Vector2(c.x + radius, c.y), Vector2(c.x, c.y + radius), Vector2(c.x - radius, c.y)
            )
            val tangents = listOf(Vector2(k, 0.0), Vector2(0.0, k), Vector2(-k, 0.0), Vector2(0.0, -k))
            return ShapeContour.fromSegments((0 until 4).map {
                val n = (it + 1) % 4
                Segment2D(pts[it], pts[it] + tangents[it], pts[n] - tangents[n], pts[n])
            }, true)
        }
}
