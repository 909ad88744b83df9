/*
 * Builds a closed curve through scattered points and turns it into a rectified 3D path. A thin
 * slice of that path is drawn each frame as a 400-pixel stroke, textured with a repeating image,
 * and the slice slides along the curve over time. The screen recorder captures the output, and the
 * temporal blur smears the moving stroke across frames.
 */
package lab

import org.openrndr.application
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.MagnifyingFilter
import org.openrndr.draw.MinifyingFilter
import org.openrndr.draw.WrapMode
import org.openrndr.draw.loadImage
import org.openrndr.draw.shadeStyle
import org.openrndr.extra.noise.scatter
import org.openrndr.extra.shapes.hobbycurve.hobbyCurve
import org.openrndr.extra.shapes.rectify.rectified
import org.openrndr.extra.temporalblur.TemporalBlur
import org.openrndr.ffmpeg.ScreenRecorder
import org.openrndr.shape.Path3D
import org.openrndr.shape.Segment3D

/**
 * Texturing along a curve.
 *
 * A closed curve through scattered points is converted to a rectified 3D path,
 * and a short sub-path of it is stroked with a repeating texture.
 */

fun main() = application {
    configure {
        width = 1080
        height = 1080
    }
    program {
        extend(ScreenRecorder()) {
            contentScale = 1.0
            maximumDuration = 30.0
        }

        extend(TemporalBlur()) {
            duration = 4.0
        }

        val pts = drawer.bounds.scatter(30.0, 0.0, 100.0)
        val curve = pts.hobbyCurve(true)
        // Each 2D segment is lifted to z = 0 and kept closed, and rectifying makes sub ranges
        // fractions of arc length rather than of the raw segment parameter.
        val c3d = Path3D.fromSegments(curve.segments.map { Segment3D(it.start.xy0(), it.control.map { it.xy0() }, it.end.xy0()) }, true)
        val rect = c3d.rectified()

        val image = loadImage("demos/opera/assets/images/act-3/Harry11.png")
        // Repeat wrapping plus mipmapped linear minification let the texture tile smoothly
        // wherever the shader samples outside 0 to 1.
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
                // The shader scales the v coordinate by p_length and shifts it by p_offset, so
                // with length 1.0 and offset 0.0 the texture coordinates pass through unchanged.
                fragmentTransform = """
                    vec4 c = texture(p_image, va_texCoord0 * vec2(1.0, p_length) + vec2(0.0, p_offset) );
                x_stroke = c;
                """.trimIndent()
                parameter("length", 1.0)
                parameter("image", image)
                parameter("offset", 0.0)
            }


            // The drawn slice spans 0.004 of the curve's arc length, and its start advances 0.010
            // per second, so at the 30 second recording limit it covers 0.300 to 0.304.
            drawer.path(rect.sub(
                    0.000 + seconds * 0.010,
                    0.004 + seconds * 0.010
            ))
        }
    }
}
