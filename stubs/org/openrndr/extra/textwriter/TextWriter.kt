// Stands in for ORX's orx-text-writer, which can't be had here.
package org.openrndr.extra.textwriter

import org.openrndr.draw.Drawer
import org.openrndr.draw.FontImageMap
import org.openrndr.shape.Rectangle

class Cursor(var x: Double, var y: Double)

/**
 * Lays text out in lines inside [box]: words that would run past its right edge start a new
 * line. Widths come from the drawer's font map; each line is drawn with `drawer.text`, its
 * baseline at the cursor's y.
 */
class TextWriter(val drawer: Drawer) {
    var box = Rectangle(0.0, 0.0, drawer.width.toDouble(), drawer.height.toDouble())
        set(value) {
            field = value
            cursor = Cursor(value.x, value.y)
        }
    var cursor = Cursor(0.0, 0.0)

    private val font: FontImageMap? get() = drawer.fontMap

    fun textWidth(text: String): Double {
        val f = font ?: return 0.0
        return text.sumOf { f.characterWidth(it) }
    }

    fun newLine() {
        cursor.x = box.x
        cursor.y += font?.height ?: 0.0
    }

    /** Writes [text] from the cursor on, wrapping at word boundaries, and leaves the cursor after it. */
    fun text(text: String) {
        text.split("\n").forEachIndexed { index, paragraph ->
            if (index > 0) newLine()
            val line = StringBuilder()
            var lineX = cursor.x
            for (word in paragraph.split(" ")) {
                val candidate = if (line.isEmpty()) word else "$line $word"
                if (line.isNotEmpty() && lineX + textWidth(candidate) > box.x + box.width) {
                    drawer.text(line.toString(), lineX, cursor.y)
                    newLine()
                    lineX = cursor.x
                    line.clear().append(word)
                } else {
                    line.clear().append(candidate)
                }
            }
            if (line.isNotEmpty()) drawer.text(line.toString(), lineX, cursor.y)
            cursor.x = lineX + textWidth(line.toString())
        }
    }
}

fun drawerWriter(drawer: Drawer, f: TextWriter.() -> Unit) = TextWriter(drawer).f()

fun Drawer.writer(f: TextWriter.() -> Unit) = TextWriter(this).f()
