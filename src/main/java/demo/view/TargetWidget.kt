/*
 * Draws a debug view of the colour buffers the target manager has created, one labelled cell per
 * buffer in a square grid that covers the drawer's bounds.
 */
package demo.view

import demo.model.Demo
import kotlin.math.ceil
import kotlin.math.sqrt
import org.openrndr.Program
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.BufferMultisample
import org.openrndr.draw.isolated
import org.openrndr.extra.imageFit.imageFit
import org.openrndr.extra.shapes.primitives.grid
import org.openrndr.math.Vector2

class TargetWidget(val program: Program, val demo: Demo, val targetManager: TargetManager) {

    fun drawWidget() {
        val d = program.drawer

        d.isolated {
            d.clear(ColorRGBa.GRAY.shade(0.25))
            // Smallest square grid that holds every buffer: 5 buffers give ceil(sqrt(5)) = 3, a 3
            // x 3 grid with four cells unused.
            val bla = ceil(sqrt(targetManager.colorBuffers.values.size.toDouble())).toInt()
            val cells = grid(d.bounds, bla, bla, 20.0, 20.0, 20.0, 20.0).flatten()

            targetManager.colorBuffers.values.toList().withIndex().forEach { (index, cba) ->
                val (name, cb) = cba

                // Multisampled buffers are not drawn as images; an outlined cell only marks their
                // place.
                if (cb.multisample == BufferMultisample.Disabled) {
                    d.imageFit(cb, cells[index])
                } else {
                    d.stroke = ColorRGBa.BLACK
                    d.fill = null
                    d.rectangle(cells[index])
                }
                d.fill = ColorRGBa.WHITE
                // Labels start at the cell's top-left corner, and the format line sits 20 units
                // lower.
                d.text("$name (${cb.width} x ${cb.height} x${cb.contentScale})", cells[index].position(0.0, 0.0))
                d.text("${cb.format} ${cb.type}", cells[index].position(0.0, 0.0) + Vector2(0.0, 20.0))
            }
        }
    }
}
