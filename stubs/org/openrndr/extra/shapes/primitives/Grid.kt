// Stands in for ORX's orx-shapes (primitives), which can't be had here.
package org.openrndr.extra.shapes.primitives

import org.openrndr.shape.Rectangle

/** [rows] lists of [columns] cells filling [rectangle] inside the margins, with gutters between cells. */
fun grid(
    rectangle: Rectangle, columns: Int, rows: Int,
    marginX: Double, marginY: Double, gutterX: Double, gutterY: Double
): List<List<Rectangle>> {
    val w = (rectangle.width - 2 * marginX - (columns - 1) * gutterX) / columns
    val h = (rectangle.height - 2 * marginY - (rows - 1) * gutterY) / rows
    return List(rows) { r ->
        List(columns) { c ->
            Rectangle(rectangle.x + marginX + c * (w + gutterX), rectangle.y + marginY + r * (h + gutterY), w, h)
        }
    }
}
