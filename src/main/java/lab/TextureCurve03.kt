/*
 * Draws eleven textured slices of one rectified closed curve, each starting a little further along
 * it and laid out side by side in a row. For every slice, the direction from its start to its
 * midpoint is measured on a 2D rectified copy of the curve. The model transform then moves that
 * start to a fixed spot in the row and turns the chord to point straight up. The slices therefore
 * seem to crawl in place while the curve shape flows through them.
 */
package lab

import kotlin.math.atan2
import kotlin.math.cos
import org.openrndr.application
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.MagnifyingFilter
import org.openrndr.draw.MinifyingFilter
import org.openrndr.draw.TransformTarget
import org.openrndr.draw.WrapMode
import org.openrndr.draw.isolated
import org.openrndr.draw.loadImage
import org.openrndr.draw.shadeStyle
import org.openrndr.extra.noise.scatter
import org.openrndr.extra.shapes.hobbycurve.hobbyCurve
import org.openrndr.extra.shapes.rectify.rectified
import org.openrndr.ffmpeg.ScreenRecorder
import org.openrndr.math.asDegrees
import org.openrndr.shape.Path3D
import org.openrndr.shape.Segment3D

/**
 * Draws textured sub-paths of a rectified curve, each rotated by its local
 * direction and shifted into a row.
 */


fun main() = application {
    configure {
        width = 1080
        height = 1080
    }
    program {
        extend(ScreenRecorder()) {
            contentScale = 1.0
            maximumDuration = 60.0
        }


        val pts = drawer.bounds.scatter(60.0, 0.0, 100.0)
        val curve = pts.hobbyCurve(true)
        val c3d = Path3D.fromSegments(curve.segments.map { Segment3D(it.start.xy0(), it.control.map { it.xy0() }, it.end.xy0()) }, true)
        val rect = c3d.rectified()
        // Both copies are rectified from the same curve, so one t gives the same arc fraction;
        // rect2 is only used to sample positions, and rect is what gets drawn.
        val rect2 = curve.rectified()

        val image = loadImage("demos/opera/assets/images/act-3/Harry11.png")
        image.wrapU = WrapMode.REPEAT
        image.wrapV = WrapMode.REPEAT
        image.generateMipmaps()
        image.filterMin = MinifyingFilter.LINEAR_MIPMAP_LINEAR
        image.filterMag = MagnifyingFilter.LINEAR
        image.filter(MinifyingFilter.LINEAR_MIPMAP_LINEAR, MagnifyingFilter.LINEAR)


        extend {
            drawer.strokeWeight = 400.0
            drawer.clear(ColorRGBa.PINK)
            drawer.shadeStyle = shadeStyle {
                fragmentTransform = """
                    vec4 c = texture(p_image, va_texCoord0 * vec2(1.0, p_length) + vec2(0.0, p_offset) );
                x_stroke = c;
                """.trimIndent()
                parameter("length", 1.0)
                parameter("image", image)
                parameter("offset", 0.0)
            }

            for (i in -5..5) {
                // The length is the fraction of the curve that is about 400 pixels long, varying
                // by up to ±0.010. With a curve length of 8000 and cos(i + seconds) = 0.5, l =
                // 0.05 + 0.005 = 0.055.
                val l = 400.0 / curve.length + cos(i + seconds) * 0.010
                // All slices advance 0.015 of the curve per second, and neighbouring i values
                // start 0.001 apart.
                val t = seconds * 0.015 + i * 0.001
                val p = rect2.position(t)
                val pn = rect2.position(t + l * 0.5)
                val v = pn - p
                // This gives the angle in degrees of the chord from the slice start to its halfway
                // point.
                val a = atan2(v.y, v.x).asDegrees
                drawer.isolated {
                    // The transforms act on the points in reverse order. The start p is moved to
                    // the origin, rotated by −a − 90 so the chord points up the screen, placed at
                    // the centre, and then shifted by (−i·80, 160), so i = −5 lands 400 pixels
                    // right of centre.
                    drawer.translate(-i * 80.0, 160.0)
                    drawer.translate(drawer.bounds.center, TransformTarget.MODEL)
                    drawer.rotate(-a - 90.0, TransformTarget.MODEL)
                    drawer.translate(-p, TransformTarget.MODEL)
                    drawer.path(rect.sub(t, l + t))
                }
            }

        }
    }
}
