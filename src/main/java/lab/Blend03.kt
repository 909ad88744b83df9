/*
 * Draws a shape that blends back and forth between two random open curves, and records ten seconds
 * of it to video. Two smooth curves are fitted through scattered points, with wider spacing for
 * the first than the second, and then reparameterized by arc length. Each one is cut at the
 * other's segment boundary positions, so both gain matching break points before blending. Every
 * frame mixes the two along their length, with the mix factor varying by position and time.
 */
package lab

import org.openrndr.application
import org.openrndr.color.ColorRGBa
import org.openrndr.extra.noise.scatter
import org.openrndr.extra.shapes.blend.mix
import org.openrndr.extra.shapes.hobbycurve.hobbyCurve
import org.openrndr.extra.shapes.rectify.rectified
import org.openrndr.extra.shapes.rectify.splitAt
import org.openrndr.extra.shapes.utilities.fromContours
import org.openrndr.ffmpeg.ScreenRecorder
import org.openrndr.math.smoothstep
import org.openrndr.shape.ShapeContour

fun main() = application {
    configure {
        width = 720
        height = 720
    }
    program {
        val c0 = drawer.bounds.scatter(60.0).hobbyCurve(closed = false)
        val c1 = drawer.bounds.scatter(20.0).hobbyCurve(closed = false)
        val r0 = c0.rectified()
        val r1 = c1.rectified()

        // These are the segment boundaries as evenly spaced curve parameters. With 4 segments the
        // values are 0, 0.25, 0.5, 0.75 and 1.0.
        val t0s = (0..c0.segments.size).map { it / c0.segments.size.toDouble() }
        val t1s = (0..c1.segments.size).map { it / c1.segments.size.toDouble() }
        // This converts each boundary parameter into its arc-length position, so it can be used to
        // cut the other rectified contour.
        val rt0s = t0s.map { r0.inverseRectify(it) }
        val rt1s = t1s.map { r1.inverseRectify(it) }

        val a = ShapeContour.fromContours(r0.splitAt(rt1s), false)
        val b = ShapeContour.fromContours(r1.splitAt(rt0s), false)

        val ra = a.rectified()
        val rb = b.rectified()


        extend(ScreenRecorder()) {
            // One pulse cycle takes 10 seconds because of seconds * 0.1, so the recording covers
            // exactly one cycle.
            maximumDuration = 10.0
        }
        extend {
            drawer.stroke = ColorRGBa.WHITE
            val m = ra.mix(rb) {
                (1.0 - pulse(seconds * 0.1 + it * 0.5))
            }
            drawer.contour(m)
        }
    }
}

// Within each unit cycle: rises over [0, 0.3] and falls over [0.7, 0.8].
private fun pulse(t: Double): Double {
    // mod(1.0) wraps any t, including negative values, into [0, 1), so the shape repeats every
    // unit.
    return smoothstep(0.0, 0.3, t.mod(1.0)) * smoothstep(0.8, 0.7, t.mod(1.0))
}

// Segment-wise linear interpolation between two contours.
private fun mixContours(
    contour: ShapeContour, other: ShapeContour, factor: Double
): ShapeContour {
    // zip stops at the shorter segment list, so any extra segments of the longer contour are
    // dropped.
    val segs = contour.segments.zip(other.segments).map {
        it.first * (1.0 - factor) + it.second * factor
    }
    return ShapeContour.fromSegments(segs, closed = false)
}
