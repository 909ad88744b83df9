/*
 * Blends two segments after converting both to cubics, using separate factors for the start, each
 * control point and the end. The corner flag goes to the result when f0 is at least 0.5, or is
 * kept when both segments agree.
 */
package lib

import org.openrndr.math.mix
import org.openrndr.shape.Segment2D

fun Segment2D.mix(other: Segment2D, f0: Double, f1: Double, f2: Double, f3: Double): Segment2D {
    val ac = cubic
    val bc = other.cubic
    val acc = if (ac.corner) 1.0 else 0.0
    val bcc = if (bc.corner) 1.0 else 0.0

    return Segment2D(
        ac.start.mix(bc.start, f0),
        ac.control[0].mix(bc.control[0], f1),
        ac.control[1].mix(bc.control[1], f2),
        ac.end.mix(bc.end, f3),
        mix(acc, bcc, f0) >= 0.5)
}
