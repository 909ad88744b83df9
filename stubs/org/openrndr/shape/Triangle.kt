// Stands in for OPENRNDR's org.openrndr.shape, which can't be had here.
package org.openrndr.shape

import org.openrndr.math.Vector2

data class Triangle(val x1: Vector2, val x2: Vector2, val x3: Vector2) {
    operator fun contains(p: Vector2): Boolean {
        val d1 = (x2 - x1) cross (p - x1)
        val d2 = (x3 - x2) cross (p - x2)
        val d3 = (x1 - x3) cross (p - x3)
        return !((d1 < 0 || d2 < 0 || d3 < 0) && (d1 > 0 || d2 > 0 || d3 > 0))
    }
}

/** Ear-clipping triangulation of a simple polygon. */
internal fun triangulate(points: List<Vector2>): List<Triangle> {
    val pts = if (points.size > 1 && points.first() == points.last()) points.dropLast(1) else points
    if (pts.size < 3) return emptyList()
    var area = 0.0
    for (i in pts.indices) area += pts[i] cross pts[(i + 1) % pts.size]
    val sign = if (area >= 0.0) 1.0 else -1.0
    val idx = pts.indices.toMutableList()
    val out = mutableListOf<Triangle>()
    while (idx.size > 3) {
        var clipped = false
        for (k in idx.indices) {
            val a = pts[idx[(k + idx.size - 1) % idx.size]]
            val b = pts[idx[k]]
            val c = pts[idx[(k + 1) % idx.size]]
            if (((b - a) cross (c - b)) * sign <= 0.0) continue
            val t = Triangle(a, b, c)
            if (idx.any { val p = pts[it]; p != a && p != b && p != c && p in t }) continue
            out.add(t); idx.removeAt(k); clipped = true
            break
        }
        // A degenerate polygon has no ear: cut the first corner to move on.
        if (!clipped) {
            out.add(Triangle(pts[idx.last()], pts[idx[0]], pts[idx[1]])); idx.removeAt(0)
        }
    }
    out.add(Triangle(pts[idx[0]], pts[idx[1]], pts[idx[2]]))
    return out
}
