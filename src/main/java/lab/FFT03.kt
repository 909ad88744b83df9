/*
 * Filters a random closed curve in frequency space under mouse control. Each frame the curve's x
 * and y samples go through one shared FFT in turn: forward, a per-band gain from the larger of a
 * low-pass and a high-pass ramp, a rescale back to the original magnitude sum, then inverse.
 * Because the FFT is shared, x must be inverted into xr before y is loaded. The filtered points
 * are redrawn as a closed Catmull-Rom contour.
 */
package lab

import org.openrndr.application
import org.openrndr.color.ColorRGBa
import org.openrndr.extra.fft.FFT
import org.openrndr.extra.noise.scatter
import org.openrndr.extra.noise.uniform
import org.openrndr.extra.shapes.hobbycurve.hobbyCurve
import org.openrndr.extra.shapes.splines.catmullRom
import org.openrndr.extra.shapes.splines.toContour
import org.openrndr.ffmpeg.ScreenRecorder
import org.openrndr.math.Vector2
import org.openrndr.math.smoothstep
import org.openrndr.math.transforms.buildTransform
import kotlin.math.max

fun main() = application {
    configure {
        width = 720
        height = 720
    }
    program {
        val N = 512
        val fft = FFT(N)

        // The curve is built once and centred on the origin, so its spectrum describes its shape
        // rather than its screen position; the centre is added back before drawing.
        val c = drawer.bounds.scatter(40.0, clearingDistance = 100.0).hobbyCurve(true, 0.0).transform {
            translate(-drawer.bounds.center)
        }

        val x = FloatArray(N)
        val y = FloatArray(N)

        val xr = FloatArray(N)
        val yr = FloatArray(N)

        extend(ScreenRecorder()) {
        }

        extend {
            val f = 0.1 * mouse.position.x / width
            c.equidistantPositions(N).take(N).toFloatArrays(x, y)

            fft.forward(x)

            val xpower = fft.magnitudeSum()

            val ns = 0.0
            val ins = 0.025

            val lpc = mouse.position.x / width
            val hpc = mouse.position.y / height

            // Band 0 is left out of the filtering. With N = 512, t runs from 1/255 to 256/255; for
            // lpc = 0.5 and hpc = 0.8, a band at t = 0.7 gets gain 0.
            for (i in 1..N / 2) {
                val t = i.toDouble() / (N / 2 - 1)
                val f = max(lp(ns, t, lpc), hp(ns, t, hpc))
                fft.scaleBand(i, f.toFloat())
            }

            // The floor of 1 avoids dividing by zero when every band is zeroed.
            val xfpower = fft.magnitudeSum().coerceAtLeast(1.0)

            println("powers: $xpower, $xfpower, ${xpower / xfpower}")

            fft.scaleAll((xpower / xfpower).toFloat())
            fft.inverse(xr)

            fft.forward(y)
            val ypower = fft.magnitudeSum()
            for (i in 1..N / 2) {
                val t = i.toDouble() / (N / 2 - 1)
                val f = max(lp(ns, t, lpc), hp(ns, t, hpc))
                fft.scaleBand(i, f.toFloat())
            }
            val yfpower = fft.magnitudeSum().coerceAtLeast(1.0)
            fft.scaleAll((ypower / yfpower).toFloat())
            fft.inverse(yr)
            val cr = vectorsFromFloatArrays(xr, yr).catmullRom(closed = true).toContour().transform {
                translate(drawer.bounds.center)
            }
            drawer.fill = null
            drawer.stroke = ColorRGBa.WHITE
            drawer.contour(cr)
        }
    }
}

private fun List<Vector2>.toFloatArrays(x: FloatArray, y: FloatArray) {
    for ((index, point) in this.withIndex()) {
        x[index] = point.x.toFloat()
        y[index] = point.y.toFloat()
    }
}

private fun vectorsFromFloatArrays(x: FloatArray, y: FloatArray): List<Vector2> {
    val n = x.size
    return (0 until n).map {
        Vector2(x[it].toDouble(), y[it].toDouble())
    }
}

/**
 * The edges are reversed, so lp is 1 for t at or below c - 0.1 and 0 at or above c; hp is 0 up to
 * c and 1 from c + 0.1.
 */
private fun lp(ns: Double, t: Double, c: Double): Double = smoothstep(c, c-0.1, t) * (1.0 + Double.uniform(-ns, ns))
private fun hp(ns: Double, t: Double, c: Double): Double = smoothstep(c, c+0.1, t) * (1.0 + Double.uniform(-ns, ns))
