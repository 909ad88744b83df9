/*
 * Animates 20 green rectangles along a closed, arc-length rectified Hobby curve through scattered
 * points. For each rectangle, poseParts splits the pose at a time-derived parameter into rotation
 * and translation. The rotation goes through smoothLimitRotation before the model matrix is built.
 */
package lab

import lib.RedirectOut
import lib.poseParts
import lib.smoothLimitRotation
import org.openrndr.application
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.isolated
import org.openrndr.extra.noise.scatter
import org.openrndr.extra.shapes.hobbycurve.hobbyCurve
import org.openrndr.extra.shapes.rectify.rectified

fun main() = application {
    configure {
        width = 720
        height = 720
    }
    program {
        extend(RedirectOut())
        val pts = drawer.bounds.scatter(100.0, radius = 200.0)
        val c = hobbyCurve(pts, true).rectified()
        extend {
            // Copies sit 0.05 apart, so the 20 of them span the whole loop; at 3 seconds, copy 4
            // samples (0.3 + 0.2) mod 1 = 0.5.
            repeat(20) { idx ->
                val (rotation, translation) = c.poseParts((seconds * 0.1 + idx*0.05).mod(1.0))
                val nr = rotation.smoothLimitRotation(3.0, 3.0)

                drawer.isolated {
                    drawer.model = translation*rotation
                }

                drawer.isolated {
                    drawer.fill = ColorRGBa.GREEN

                    // Green rectangle drawn with the limited rotation nr in place of rotation.
                    drawer.model = translation*nr
                    // The rectangle runs from -10 to 10 and from -30 to 30, so it is centred on
                    // the curve point the model matrix moves it to.
                    drawer.rectangle(-10.0, -30.0, 20.0, 60.0)
                }
            }
        }
    }
}
