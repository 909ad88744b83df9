/*
 * Serializable holder of two mutable doubles, defaulting to 1.0 and 2.0.
 */
package lab

import kotlinx.serialization.Serializable

@Serializable
class Bla {
    var x: Double = 1.0
    var y: Double = 2.0
}
