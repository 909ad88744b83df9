/*
 * Draws a fixed circle under a Camera2D plus a small dot at the last mouse position.
 */
package lab

import org.openrndr.extra.camera.Camera2D
import org.openrndr.application

fun main() = application {
    program {
        extend(Camera2D())

        var mp = mouse.position

        mouse.moved.listen {
            // Moves whose propagation was cancelled leave the dot where it was.
            if (!it.propagationCancelled) {
                mp = it.position
            }
        }
        extend {
            drawer.circle(drawer.bounds.center, 100.0)
            drawer.circle(mp, 10.0)
        }
    }
}
