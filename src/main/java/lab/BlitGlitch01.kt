/*
 * Draws a circle filled with a radial gradient, passing each rendered frame through a BlitGlitch
 * filter via Post. Camera2D lets the view be panned and zoomed.
 */
package lab

import org.openrndr.extra.camera.Camera2D
import lib.fx.BlitGlitch
import org.openrndr.application
import org.openrndr.color.ColorRGBa
import org.openrndr.extra.fx.Post
import org.openrndr.extra.shadestyles.radialGradient

fun main() = application {
    program {
        val bd = BlitGlitch()

        extend(Post()) {
            post { inp, out ->
                bd.apply(inp, out)
            }
        }
        extend(Camera2D())


        extend {
            drawer.shadeStyle = radialGradient(ColorRGBa.PINK, ColorRGBa.BLACK)
            drawer.circle(drawer.bounds.center, 100.0)
        }
    }
}
