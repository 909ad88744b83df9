/*
 * Animates 20 markers around a 200-radius circle centred in the window. Each marker samples the
 * same rectified contour at one time-derived parameter. A red 20×60 rectangle is placed by the
 * contour's full pose matrix, and a 10-radius circle is drawn at the plain position.
 */
package lab

import lib.RedirectOut
import lib.poseParts
import lib.smoothLimitRotation
import org.openrndr.application
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.isolated
import org.openrndr.extra.noise.scatter
import org.openrndr.extra.shapes.rectify.rectified
import org.openrndr.shape.Circle

fun main() = application {
    configure {
        width = 720
        height = 720
    }
    program {
        extend(RedirectOut())
        val pts = drawer.bounds.scatter(100.0, radius = 200.0)

        val c = Circle(drawer.bounds.center, 200.0).contour.rectified()

        extend {
            repeat(20) { idx ->
                val (rotation, translation) = c.poseParts((seconds * 0.1 + idx*0.05).mod(1.0))
                // pose and position use the same parameter expression as poseParts, so the
                // rectangle and circle land on the same point of the circle. Twenty copies 0.05
                // apart cover the loop evenly.
                val p = c.pose((seconds * 0.1 + idx*0.05).mod(1.0))
                val pos = c.position((seconds * 0.1 + idx*0.05).mod(1.0))
                val nr = rotation.smoothLimitRotation(3.0, 3.0)

                drawer.isolated {
                    drawer.model = translation*rotation
                }

                drawer.isolated {
                    drawer.fill = ColorRGBa.RED

                    drawer.model = p
                    drawer.rectangle(-10.0, -30.0, 20.0, 60.0)
                }

                drawer.circle(pos, 10.0)
            }
        }
    }
}
