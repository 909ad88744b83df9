/*
 * Layers a red circle over a checkerboard background using the compositor. The compose tree is
 * built once, and each frame the whole tree is drawn.
 */
package lab

import org.openrndr.application
import org.openrndr.color.ColorRGBa
import org.openrndr.extra.compositor.blend
import org.openrndr.extra.compositor.compose
import org.openrndr.extra.compositor.draw
import org.openrndr.extra.compositor.layer
import org.openrndr.extra.compositor.post
import org.openrndr.extra.fx.blend.Normal
import org.openrndr.extra.fx.patterns.Checkers

fun main() = application {
    program {
        val c = compose {
            layer {
                // This layer has no draw step, so its content comes only from the Checkers pattern
                // filter.
                post(Checkers())
            }
            layer {
                draw {
                    drawer.fill = ColorRGBa.RED
                    drawer.circle(drawer.bounds.center, 100.0)
                }
                blend(Normal()) {
                    // With clip off, the circle layer is blended over the full area below it.
                    clip = false
                }
            }
        }
    extend {
            c.draw(drawer)
        }
    }
}
