// Stands in for ORX's orx-fft, which can't be had here; the transform itself is JTransforms'.
package org.openrndr.extra.fft

import org.jtransforms.fft.FloatFFT_1D
import kotlin.math.sqrt

/** Real-signal FFT of [size] samples; holds the spectrum of the last [forward] call. */
class FFT(val size: Int) {
    private val fft = FloatFFT_1D(size.toLong())
    /** Interleaved complex spectrum: re, im of bin k at 2k, 2k + 1. */
    private val spectrum = FloatArray(2 * size)

    fun forward(input: FloatArray) {
        spectrum.fill(0f)
        input.copyInto(spectrum, 0, 0, minOf(size, input.size))
        fft.realForwardFull(spectrum)
    }

    /** Writes the real signal of the (scaled) spectrum into [output]. */
    fun inverse(output: FloatArray) {
        val buffer = spectrum.copyOf()
        fft.complexInverse(buffer, true)
        for (i in 0 until minOf(size, output.size)) output[i] = buffer[2 * i]
    }

    /** Scales frequency band [band] and its mirror, so the signal stays real. */
    fun scaleBand(band: Int, scale: Float) {
        scaleBin(band, scale)
        val mirror = size - band
        if (band != 0 && mirror != band && mirror in 0 until size) scaleBin(mirror, scale)
    }

    fun scaleAll(scale: Float) {
        for (i in spectrum.indices) spectrum[i] *= scale
    }

    /** Sum of the magnitudes of bands 0..size / 2. */
    fun magnitudeSum(): Double = (0..size / 2).sumOf { magnitude(it) }

    fun magnitude(band: Int): Double {
        val re = spectrum[2 * band].toDouble()
        val im = spectrum[2 * band + 1].toDouble()
        return sqrt(re * re + im * im)
    }

    private fun scaleBin(bin: Int, scale: Float) {
        if (bin !in 0 until size) return
        spectrum[2 * bin] *= scale
        spectrum[2 * bin + 1] *= scale
    }
}
