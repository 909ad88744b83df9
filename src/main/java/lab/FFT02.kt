/*
 * Animates a band-stop filter on a random closed outline. The contour is resampled to 512 points,
 * and each axis is transformed forward. The lower half of the bands is scaled by the larger of a
 * falling and a rising smoothstep edge, and the inverse is drawn closed. Both edges drift over
 * time, and the output is recorded.
 */
package lab

import org.openrndr.application
import org.openrndr.color.ColorRGBa
import org.openrndr.extra.fft.FFT
import org.openrndr.extra.noise.scatter
import org.openrndr.ffmpeg.ScreenRecorder
import org.openrndr.math.Vector2
import org.openrndr.math.smoothstep
import org.openrndr.math.transforms.buildTransform
import org.openrndr.shape.ShapeContour
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

fun main() {
    application {
        configure {
            width = 720
            height = 720
        }
        program {
            val N = 512
            val fft = FFT(N)

            val c = ShapeContour.fromPoints(drawer.bounds.scatter(50.0, radius = 30.0), closed = true)
                .transform(buildTransform {
                    translate(-drawer.bounds.center)
                })

            val x = FloatArray(N)
            val y = FloatArray(N)

            val xr = FloatArray(N)
            val yr = FloatArray(N)

            extend(ScreenRecorder()) {
                maximumDuration = 10.0
            }
            extend {
                val f = 0.1 * mouse.position.x / width
                // take(N) caps the samples at the array length, because toFloatArrays indexes x
                // and y directly.
                c.equidistantPositions(N).take(N).toFloatArrays(x, y)

                fft.forward(x)

                // lpc cycles every 10 s and hpc every 5 s, both between 0.02 and 0.12.
                val lpc = 0.05 * cos(0.1 * seconds * PI * 2) + 0.07
                val hpc = 0.05 * sin(0.2 * seconds * PI * 2) + 0.07
                for (i in 0 until N / 2) {
                    // Maps band 0 to 0.0 and band 255 to 1.0.
                    val t = i.toDouble() / (N / 2 - 1.0)
                    // Bands below lpc - 0.1 or above hpc + 0.1 stay at 1 and those between are
                    // damped; with lpc 0.12 and hpc 0.07, t from 0.02 to 0.17 is reduced.
                    fft.scaleBand(i, max(lp(t, lpc), hp(t, hpc)).toFloat())
                }
                fft.inverse(xr)

                // Must follow the inverse into xr, because forward overwrites the held spectrum.
                fft.forward(y)

                for (i in 0 until N / 2) {
                    val t = i.toDouble() / (N / 2 - 1.0)
                    fft.scaleBand(i, max(lp(t, lpc), hp(t, hpc)).toFloat())
                }

                fft.inverse(yr)

                val cr = ShapeContour.fromPoints(vectorsFromFloatArrays(xr, yr), true)
                val c2 = cr.transform(buildTransform {
                    translate(drawer.bounds.center)
                })

                drawer.fill = null
                drawer.stroke = ColorRGBa.WHITE
                drawer.contour(c2)
            }
        }
    }
}

private fun List<Vector2>.toFloatArrays(x: FloatArray, y: FloatArray) {
    for ((index, point) in withIndex()) {
        x[index] = point.x.toFloat()
        y[index] = point.y.toFloat()
    }
}

/**
 * One point per entry gives N points for the N-sized buffers.
 */
private fun vectorsFromFloatArrays(x: FloatArray, y: FloatArray) =
    List(x.size) {
        Vector2(
            x[it],
            y[it]
        )
    }

/**
 * The reversed edges make it fall: 1 at or below c - 0.1, 0 at or above c.
 */
private fun lp(t: Double, c: Double): Double {
    return smoothstep(c, c - 0.1, t)
}

/**
 * Rises from 0 at t = c to 1 at c + 0.1.
 */
private fun hp(t: Double, c: Double): Double {
    return smoothstep(c, c + 0.1, t)
}
