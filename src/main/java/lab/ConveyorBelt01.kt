/*
 * Scatters points over a 1080 by 1080 canvas, joins them into a closed Hobby curve, and runs 50
 * rectangles around it while recording up to 20 seconds to H.264.
 */
package lab

import org.openrndr.application
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.isolated
import org.openrndr.extra.noise.scatter
import org.openrndr.extra.shapes.hobbycurve.hobbyCurve
import org.openrndr.extra.shapes.rectify.rectified
import org.openrndr.ffmpeg.ScreenRecorder
import org.openrndr.ffmpeg.h264

fun main() = application {
    configure {
        width = 1080
        height = 1080
    }
    program {
        val pts = drawer.bounds.scatter(140.0)
        val c = hobbyCurve(pts, closed = true)
        // The rectified curve lets pose take an arc-length fraction, so the rectangles move at
        // even speed.
        val r = c.rectified()
        extend(ScreenRecorder()) {
            contentScale = 1.0
            maximumDuration = 20.0
            h264 {
                constantRateFactor = 28
            }
        }
        extend {
            drawer.fill = null
            drawer.stroke = ColorRGBa.RED
            drawer.contour(c)

            repeat(50) {
                drawer.isolated {
                    // Offsets of 0.02 spread the 50 rectangles over the whole loop; mod wraps it,
                    // e.g. it 49 at 10 seconds gives 0.98 + 0.5 = 1.48, which becomes 0.48.
                    val u = (it * 0.02 + seconds * 0.05).mod(1.0)
                    val p = r.pose(u)
                    // The pose puts the rectangle in the curve's local frame, and isolated resets
                    // the model matrix for the next rectangle.
                    drawer.model *= p
                    drawer.rectangle(-40.0, 0.0, 80.0, -160.0)
                }
            }
        }
    }
}
