package lab

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import lib.poseParts
import org.openrndr.Program
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.isolated
import org.openrndr.extra.shapes.hobbycurve.hobbyCurve
import org.openrndr.extra.shapes.rectify.rectified
import org.openrndr.math.Vector2

/**
 * The body of CurveViz01: a closed Hobby curve through seven points, its segments' end points
 * (white) and control points (red), and a marker that travels along it by arc length.
 */
class CurveViz01Program : suspend (Program) -> Unit {
    override suspend fun invoke(program: Program) {
        program.apply {
            // Alternating radii give the curve bulges and waists.
            val points = List(7) {
                val a = it * 2.0 * PI / 7.0
                drawer.bounds.center + Vector2(cos(a), sin(a)) * (if (it % 2 == 0) 250.0 else 150.0)
            }
            val curve = hobbyCurve(points, true)
            val rectified = curve.rectified()

            extend {
                drawer.fill = null
                drawer.stroke = ColorRGBa.WHITE
                drawer.contour(curve)

                drawer.stroke = null
                for (segment in curve.segments) {
                    drawer.fill = ColorRGBa.WHITE
                    drawer.circle(segment.start, 5.0)
                    drawer.fill = ColorRGBa.RED
                    for (control in segment.control) {
                        drawer.circle(control, 3.0)
                    }
                }

                // One lap every ten seconds.
                val (rotation, translation) = rectified.poseParts((seconds * 0.1).mod(1.0))
                drawer.isolated {
                    drawer.fill = ColorRGBa.GREEN
                    drawer.model = translation * rotation
                    drawer.rectangle(-10.0, -30.0, 20.0, 60.0)
                }
            }
        }
    }
}
