// Stands in for ORX's orx-noise, which can't be had here.
package org.openrndr.extra.noise

import org.openrndr.math.Vector2
import org.openrndr.shape.Rectangle
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

fun Double.Companion.uniform(min: Double, max: Double): Double =
    min + Random.nextDouble() * (max - min)

/** A point uniformly inside the rectangle. */
fun Rectangle.uniform(): Vector2 =
    Vector2(x + Random.nextDouble() * width, y + Random.nextDouble() * height)

/**
 * Poisson-disk points (Bridson's, grown depth first) in the rectangle, at least [placementRadius] + [clearingDistance]
 * apart, in the order they were placed. Points keep [distanceToEdge] + [radius] (a point's own
 * radius) from the edges and [obstacleRadius] from the rectangle's centre.
 */
fun Rectangle.scatter(
    placementRadius: Double,
    distanceToEdge: Double = 0.0,
    radius: Double = 0.0,
    clearingDistance: Double = 0.0,
    obstacleRadius: Double = 0.0
): List<Vector2> {
    val r = placementRadius + clearingDistance
    val margin = distanceToEdge + radius
    val area = Rectangle(x + margin, y + margin, width - 2 * margin, height - 2 * margin)
    if (area.width < 0.0 || area.height < 0.0 || r <= 0.0) return emptyList()
    fun allowed(p: Vector2) = p.x >= area.x && p.x <= area.x + area.width && p.y >= area.y && p.y <= area.y + area.height &&
            p.distanceTo(center) >= obstacleRadius

    val cell = r / sqrt(2.0)
    val cols = ceil(area.width / cell).toInt() + 1
    val rows = ceil(area.height / cell).toInt() + 1
    val grid = IntArray(cols * rows) { -1 }
    val points = mutableListOf<Vector2>()
    val active = mutableListOf<Int>()
    fun gx(p: Vector2) = ((p.x - area.x) / cell).toInt()
    fun gy(p: Vector2) = ((p.y - area.y) / cell).toInt()
    fun add(p: Vector2) {
        grid[gy(p) * cols + gx(p)] = points.size
        active.add(points.size)
        points.add(p)
    }
    fun free(p: Vector2): Boolean {
        for (j in maxOf(gy(p) - 2, 0)..minOf(gy(p) + 2, rows - 1)) for (i in maxOf(gx(p) - 2, 0)..minOf(gx(p) + 2, cols - 1)) {
            val k = grid[j * cols + i]
            if (k >= 0 && points[k].distanceTo(p) < r) return false
        }
        return true
    }

    repeat(30) {
        val p = area.uniform()
        if (points.isEmpty() && allowed(p)) add(p)
    }
    while (active.isNotEmpty()) {
        // growing from the latest point keeps neighbours in the list near each other
        val ai = active.lastIndex
        val origin = points[active[ai]]
        var placed = false
        for (attempt in 0 until 30) {
            val a = Random.nextDouble() * 2 * PI
            val d = r * (1.0 + Random.nextDouble())
            val p = Vector2(origin.x + cos(a) * d, origin.y + sin(a) * d)
            if (allowed(p) && free(p)) {
                add(p); placed = true; break
            }
        }
        if (!placed) active.removeAt(ai)
    }
    return points
}
