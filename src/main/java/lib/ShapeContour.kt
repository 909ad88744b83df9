/*
 * Adds OPENRNDR contour helpers for pose matrices at a parameter, midpoint subdivision, blending
 * two contours and spectral smoothing. For filtering, equidistant samples are split into x and y
 * float arrays. Each axis is filtered separately in frequency space and then rebuilt into points
 * and a contour.
 */
package lib

import org.openrndr.extra.fft.FFT
import org.openrndr.extra.shapes.rectify.RectifiedContour
import org.openrndr.extra.shapes.splines.catmullRom
import org.openrndr.extra.shapes.splines.toContour
import org.openrndr.math.Matrix44
import org.openrndr.math.Vector2
import org.openrndr.math.Vector4
import org.openrndr.math.clamp
import org.openrndr.shape.ShapeContour
import kotlin.math.sign

/**
 * Returns a basis matrix, with the normal turned by perpendicular(polarity) as the x column and
 * the normal as the y column, and a separate translation matrix to position(t).
 */
fun ShapeContour.poseParts(t: Double): Pair<Matrix44, Matrix44> {
    val n = normal(t)
    val dx = n.perpendicular(polarity).xy0.xyz0
    val dy = n.xy0.xyz0
    val dt = position(t).xy01

    // Comparing a component with itself fails only when it is NaN, so a degenerate normal or
    // position throws here instead of yielding a broken matrix.
    require(n.x == n.x && n.y == n.y)
    require(dx.x == dx.x && dx.y == dx.y)
    require(dy.x == dy.x && dy.y == dy.y)
    require(dt.x == dt.x && dt.y == dt.y)

    return Pair(
        Matrix44.fromColumnVectors(dx, dy, Vector4.UNIT_Z, Vector4.UNIT_W),
        Matrix44.fromColumnVectors(Vector4.UNIT_X, Vector4.UNIT_Y, Vector4.UNIT_Z, dt)
    )
}

/**
 * Splits every segment at parameter 0.5, so a contour with 3 segments yields 6, and keeps the
 * closed flag.
 */
fun ShapeContour.subdivide(): ShapeContour {
    return ShapeContour.fromSegments(segments.flatMap {
        it.split(0.5).toList()
    }, closed)
}

fun RectifiedContour.poseParts(t: Double): Pair<Matrix44, Matrix44> {
    // wraps t into [0, 1) for closed contours, clamps it otherwise
    fun safe(t: Double): Double {
        // t % 1.0 keeps the sign of t, so -0.25 becomes 0.75, while 1.25 becomes 0.25.
        return if (contour.closed) (t % 1.0).let { p -> if (p != 0.0 && sign(p) != sign(1.0)) p + 1.0 else p } else t.clamp(
            0.0, 1.0)
    }

    // An empty contour has no pose, so both parts fall back to identity.
    return if (!contour.empty) {
        contour.poseParts(rectify(safe(t)))
    } else {
        Matrix44.IDENTITY to Matrix44.IDENTITY
    }
}

fun ShapeContour.mix(other: ShapeContour, factor: Double): ShapeContour {
    // Segments are paired by index, so the counts must match; factor 0 gives this contour and 1
    // gives other.
    return if (this.segments.size != other.segments.size) {
        throw IllegalArgumentException("number of segments differ: ${segments.size} vs ${other.segments.size}")
    } else {
        val segs = this.segments.zip(other.segments).map {
            it.first * (1.0 - factor) + it.second * factor
        }
        // The blend is always built open, even when both inputs are closed.
        ShapeContour.fromSegments(segs, false)
    }
}

/**
 * Writes into caller-owned arrays, which must be at least as long as the list.
 */
fun List<Vector2>.toFloatArrays(x: FloatArray, y: FloatArray) {
    forEachIndexed { index, v2 ->
        x[index] = v2.x.toFloat()
        y[index] = v2.y.toFloat()
    }
}

/**
 * Length follows x, so y must be at least as long.
 */
fun vectorsFromFloatArrays(x: FloatArray, y: FloatArray): List<Vector2> {
    val n = x.size
    return (0 until n).map {
        Vector2(x[it].toDouble(), y[it].toDouble())
    }
}


private fun FFT.spectralFilterAxis(points: Int, filter: (Double) -> Double, normalize: Boolean, input: FloatArray, output: FloatArray) {
    this.forward(input)
    val power = this.magnitudeSum()
    // Band 0 is never scaled; with 64 points, i runs 1..32 and t = i / 31, ranging from about 0.03
    // to 1.03.
    for (i in 1..points / 2) {
        val t = i.toDouble() / (points / 2 - 1)
        this.scaleBand(i, filter(t).toFloat())
    }
    val postPower = this.magnitudeSum()
    if (normalize) {
        // Restores the pre-filter magnitude sum, with the divisor held at 1 or more.
        this.scaleAll((power / postPower.coerceAtLeast(1.0)).toFloat())
    }

    this.inverse(output)
}

/**
 * Performs spectral filtering on a [ShapeContour] by transforming it to frequency space using Fourier transform and applying a filter
 */
fun ShapeContour.spectralFilter(points: Int, normalize: Boolean = true, smoothing: Boolean = true, filter: (Double) -> Double): ShapeContour {
    val fft = FFT(points)
    val x = FloatArray(points)
    val xr = FloatArray(points)
    val y = FloatArray(points)
    val yr = FloatArray(points)

    // take(points) caps the samples at the array size.
    equidistantPositions(points)
            .take(points)
            .toFloatArrays(x, y)

    // The same FFT instance is reused, one axis after the other.
    fft.spectralFilterAxis(points, filter, normalize, x, xr)
    fft.spectralFilterAxis(points, filter, normalize, y, yr)

    val reconstructedPoints = vectorsFromFloatArrays(xr, yr)

    // Catmull-Rom fitting rounds the joins; otherwise straight segments connect the points.
    return if (smoothing) {
        reconstructedPoints.catmullRom(closed = this.closed).toContour()
    } else {
        ShapeContour.fromPoints(reconstructedPoints, this.closed)
    }
}
