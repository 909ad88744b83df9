/*
 * Smooths an outline with an FFT: the centered, subdivided rectangle contour is flattened into x
 * and y arrays of Bézier points. Each array is transformed forward, its first 16 bands are damped,
 * and it is transformed back. The results are rebuilt into cubic segments and drawn every frame.
 */
package lab

import lib.subdivide
import org.openrndr.application
import org.openrndr.color.ColorRGBa
import org.openrndr.extra.fft.FFT
import org.openrndr.math.Vector2
import org.openrndr.math.transforms.buildTransform
import org.openrndr.shape.Segment2D
import org.openrndr.shape.ShapeContour
import kotlin.math.exp

/**
 * A little more advanced example: using FFT on contours.
 */
fun main() {
    application {
        program {

            val fft = FFT(64)
            val pad = 8

            // The bounds shrink by 100 on every side; centering on the origin makes the filtering
            // act on coordinates around the middle, and the translate before drawing undoes it.
            val c = drawer.bounds.offsetEdges(-100.0)
                .contour()
                .subdivide()
                .subdivide()
                .let {
                    it.transform(buildTransform {
                        translate(-drawer.bounds.center)
                    })
                }

            // Same size as the FFT; the point layout (pad, then 3 entries per segment, plus 1)
            // must fit inside it or toFloatArrays throws.
            val k = 64
            val x = FloatArray(k)
            val y = FloatArray(k)

            val xr = FloatArray(k)
            val yr = FloatArray(k)

            extend {

                // Runs from 0 at the left edge to 4 at the right; at 0 every scaled band keeps a
                // factor of 1.
                val f = 4.0 * mouse.position.x / width

                c.toFloatArrays(pad, x, y)

                fft.forward(x)

                // Band i is multiplied by exp(-i*f) and band 0 always by 1; with f = 1, band 3
                // gets about 0.05.
                for (i in 0 until 16) {
                    fft.scaleBand(i, exp(-i * f).toFloat())
                }

                fft.inverse(xr)

                // Only runs after xr is written, since forward replaces the spectrum that fft
                // holds.
                fft.forward(y)

                for (i in 0 until 16) {
                    fft.scaleBand(i, exp(-i * f).toFloat())
                }

                fft.inverse(yr)

                val c2 = ShapeContour.fromSegments(
                    segmentsFromFloatArrays(pad, xr, yr), false
                ).transform(buildTransform {
                    translate(drawer.bounds.center)
                })
                drawer.stroke = ColorRGBa.RED
                drawer.contour(c2)
            }
        }
    }
}


/**
 * Stores each segment's start and both control points at pad + 3*index, then the last segment's
 * end right after them.
 */
private fun ShapeContour.toFloatArrays(pad: Int, x: FloatArray, y: FloatArray) {
    for ((index, segment) in segments.withIndex()) {
        x[pad + index * 3] = segment.cubic.start.x.toFloat()
        x[pad + index * 3 + 1] = segment.cubic.control[0].x.toFloat()
        x[pad + index * 3 + 2] = segment.cubic.control[1].x.toFloat()
        y[pad + index * 3] = segment.cubic.start.y.toFloat()
        y[pad + index * 3 + 1] = segment.cubic.control[0].y.toFloat()
        y[pad + index * 3 + 2] = segment.cubic.control[1].y.toFloat()
    }
    x[pad + segments.lastIndex * 3 + 3] = segments.last().end.x.toFloat()
    y[pad + segments.lastIndex * 3 + 3] = segments.last().end.y.toFloat()
}

/**
 * Reads x.size / 4 segments (16 for 64 entries) from the toFloatArrays layout; each segment's end
 * is the next one's start.
 */
private fun segmentsFromFloatArrays(pad: Int, x: FloatArray, y: FloatArray) =
    List(x.size / 4) {
        val start = Vector2(x[pad + it * 3], y[pad + it * 3])
        val c0 = Vector2(x[pad + it * 3 + 1], y[pad + it * 3 + 1])
        val c1 = Vector2(x[pad + it * 3 + 2], y[pad + it * 3 + 2])
        val end = Vector2(x[pad + it * 3 + 3], y[pad + it * 3 + 3])
        Segment2D(start, c0, c1, end)
    }
