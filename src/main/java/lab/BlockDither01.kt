/*
 * Draws a pink-to-black gradient circle under a Camera2D, then post-processes each frame:
 * HilbertDither writes into intermediate[0] and BlitGlitch reads that buffer into the output.
 */
package lab

import org.openrndr.extra.camera.Camera2D
import lib.fx.BlitGlitch
import lib.fx.HilbertDither
import org.openrndr.application
import org.openrndr.color.ColorRGBa
import org.openrndr.extra.fx.Post
import org.openrndr.extra.shadestyles.linearGradient

fun main() = application {
    program {
        val d = HilbertDither()
        val bg = BlitGlitch()
        d.fade = 1.0
        d.levels = 2
        extend(Post()) {
            post { input, output ->
                d.scale = mouse.position.x / width
                d.apply(input, intermediate[0])
                bg.apply(intermediate[0], output)
            }
        }
        extend(Camera2D())
        extend {
            drawer.shadeStyle = linearGradient(ColorRGBa.PINK, ColorRGBa.BLACK)

            drawer.circle(drawer.bounds.center, 100.0)
        }
    }
}
