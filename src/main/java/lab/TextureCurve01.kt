/*
 * Draws a closed Hobby curve through scattered points as a 400-wide stroke coloured from a
 * repeating image that scrolls over time. The 2D curve is lifted to a 3D path at z = 0 for
 * drawer.path. A shade style replaces the stroke colour with a texture lookup.
 */
package lab

import kotlin.math.floor
import org.openrndr.application
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.MagnifyingFilter
import org.openrndr.draw.MinifyingFilter
import org.openrndr.draw.WrapMode
import org.openrndr.draw.loadImage
import org.openrndr.draw.shadeStyle
import org.openrndr.extra.noise.scatter
import org.openrndr.extra.shapes.hobbycurve.hobbyCurve
import org.openrndr.shape.Path3D
import org.openrndr.shape.Segment3D

fun main() = application {
    configure {
        width = 1080
        height = 1080
    }
    program {
        val pts = drawer.bounds.scatter(30.0, radius = 100.0)
        val curve = hobbyCurve(pts, true)
        val c3d = Path3D.fromSegments(curve.segments.map { Segment3D(it.start.xy0(), it.control.map { it.xy0() }, it.end.xy0()) }, true)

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
                // The second texture coordinate is scaled by p_length and shifted by p_offset,
                // which relies on the REPEAT wrap set on the image.
                fragmentTransform = """
    vec4 c = texture(p_image, va_texCoord0 * vec2(1.0, p_length) + vec2(0.0, p_offset) );
x_stroke = c;""".trimIndent()
                // Tiles the image once per 400 units of curve length, about one stroke width; a
                // 2000-unit curve gives floor(5.0) = 5 repeats.
                parameter("length", floor(curve.length / 400.0))
                parameter("image", image)
                // Adding seconds to the coordinate scrolls the image along the curve by one full
                // tile per second.
                parameter("offset", seconds * 1)
            }
            drawer.path(c3d)

        }
    }
}
