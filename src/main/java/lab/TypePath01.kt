/*
 * Draws text along a random open Hobby curve, showing a portion of it that grows and shrinks each
 * frame under a 2D camera.
 */
package lab

import kotlin.math.cos
import org.openrndr.application
import org.openrndr.draw.loadFont
import org.openrndr.extra.camera.Camera2D
import org.openrndr.extra.noise.scatter
import org.openrndr.extra.shapes.hobbycurve.hobbyCurve
import org.openrndr.extra.shapes.rectify.rectified
import unnamed.CFontImageMapDrawer

fun main() = application {
    configure {
        width = 1280
        height = 720
    }
    program {
        val cfid = CFontImageMapDrawer()
        val pts = drawer.bounds.scatter(30.0, obstacleRadius = 200.0)
        // Rectified so sub fractions follow arc length, not curve parameter.
        val path = pts.hobbyCurve(false).rectified()
        extend(Camera2D())
        extend {

            drawer.fontMap = loadFont("data/fonts/default.otf", 64.0)

            // cos(seconds)*0.5+0.5 runs from 0 to 1, so the path grows from empty to the full
            // curve and back every 2π seconds.
            cfid.drawTextOnPath(
                path.sub(0.0, cos(seconds) * 0.5 + 0.5).rectified(),
                drawer.context,
                drawer.drawStyle,
                "Can't stop the wave when it's already in motion," +
                "Some gonna ride it for the thrill and emotion," +
                "But when they cross the line, they face the commotion," +
                "Living with the consequences, that's their devotion."
            )

        }
    }
}
