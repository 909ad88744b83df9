/*
 * Draws 1000 circles at random positions each frame and prints the time of each draw.
 */
package lab

import org.openrndr.application
import org.openrndr.extra.noise.uniform

fun main() = application {
    program {
        extend {
            for (i in 0 until 1000) {
                // The timing brackets a single circle call, so each frame prints 1000 lines.
                val start = System.currentTimeMillis()
                drawer.circle(drawer.bounds.uniform(), 40.0)
                val end = System.currentTimeMillis()
                println("${end - start}ms")
            }
        }
    }
}
