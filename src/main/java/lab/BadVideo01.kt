/*
 * Renders a pink frame with a centred circle, then runs each frame through a BadVideo filter whose
 * iFrame advances with time.
 */
package lab

import lib.fx.BadVideo
import org.openrndr.application
import org.openrndr.color.ColorRGBa
import org.openrndr.extra.fx.Post

fun main() = application {
    configure {
        width = 1280
        height = 720
    }

    program {
        extend(Post()) {
            val badVideo = BadVideo()
            // iFrame is set before each apply, so 2.5 seconds gives 250.
            post { input, output ->
                badVideo.iFrame = seconds*100.0
                badVideo.apply(input, output)
            }
        }
        extend {
            drawer.clear(ColorRGBa.PINK)
            drawer.circle(drawer.bounds.center, 100.0)
        }
    }
}
