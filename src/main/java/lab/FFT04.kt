/*
 * Draws a rectangle inset by 100 pixels, spectrally filtered each frame with a gain that falls
 * from 1 to 0 as t passes from 0.1 below the mouse's x fraction up to that fraction.
 */
package lab

import org.openrndr.application
import org.openrndr.color.ColorRGBa
import lib.spectralFilter
import org.openrndr.math.smoothstep

fun main() = application {
    program {
        extend {
            val c = drawer.bounds.offsetEdges(-100.0).contour()

            val cf1 = c.spectralFilter(128) { t ->
                smoothstep(mouse.position.x / width, mouse.position.x / width - 0.1, t)
            }

            drawer.stroke = ColorRGBa.WHITE
            drawer.contour(cf1)
        }
    }
}
