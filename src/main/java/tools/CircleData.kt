/*
 * Serializable frame of circles: Vector2 positions alongside a list of Double radii.
 */
package tools

import kotlinx.serialization.Serializable
import org.openrndr.math.Vector2

@Serializable
class CircleData(val positions: List<Vector2>, val radii: List<Double>)
