/*
 * Renders a pink circle at the mouse into an offscreen target each frame, runs the FM filter from
 * that colour buffer into a second buffer and draws the result; the filter's parameters are edited
 * in a separate GUI window.
 */
package lab

import org.openrndr.application
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.colorBuffer
import org.openrndr.draw.isolatedWithTarget
import org.openrndr.draw.renderTarget
import org.openrndr.extra.gui.WindowedGUI
import lib.fx.FM

fun main() = application {
    program {

        val gui = WindowedGUI()
        val fm = FM()

        val rt = renderTarget(width, height) {
            colorBuffer()
        }

        gui.add(fm.fm)

        val filtered = colorBuffer(width, height)

        extend(gui)

        extend {
            drawer.isolatedWithTarget(rt) {
                drawer.clear(ColorRGBa.BLACK)
                drawer.fill = ColorRGBa.PINK
                drawer.circle(mouse.position, 100.0)
            }
            fm.apply(rt.colorBuffer(0), filtered)
            drawer.image(filtered)
        }
    }
}
