/*
 * Opens another window drawing a centered circle each time the w key is typed.
 */
package lab

import org.openrndr.application
import org.openrndr.window

fun main() = application {
    program {

        keyboard.character.listen {
            if (it.character == 'w') {
                window {
                    extend {
                        drawer.circle(drawer.bounds.center, 100.0)
                    }
                }
            }
        }

    }
}
