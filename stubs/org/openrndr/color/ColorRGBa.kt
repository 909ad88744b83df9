// Stands in for OPENRNDR's org.openrndr.color, which can't be had here.
package org.openrndr.color

import kotlinx.serialization.Serializable
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

@Serializable
enum class Linearity { UNKNOWN, LINEAR, SRGB }

@Serializable
data class ColorRGBa(
    val r: Double,
    val g: Double,
    val b: Double,
    val alpha: Double = 1.0,
    val linearity: Linearity = Linearity.UNKNOWN
) {
    /** Alpha multiplied by [factor]. */
    fun opacify(factor: Double) = copy(alpha = alpha * factor)

    /** r, g and b multiplied by [factor]. */
    fun shade(factor: Double) = copy(r = r * factor, g = g * factor, b = b * factor)

    fun toSRGB(): ColorRGBa = if (linearity == Linearity.LINEAR)
        ColorRGBa(t2s(r), t2s(g), t2s(b), alpha, Linearity.SRGB) else copy(linearity = Linearity.SRGB)

    fun toLinear(): ColorRGBa = if (linearity == Linearity.SRGB || linearity == Linearity.UNKNOWN)
        ColorRGBa(s2l(r), s2l(g), s2l(b), alpha, Linearity.LINEAR) else this

    fun toHSVa(): ColorHSVa {
        val mx = max(r, max(g, b))
        val mn = min(r, min(g, b))
        val d = mx - mn
        val h = when {
            d == 0.0 -> 0.0
            mx == r -> 60.0 * (((g - b) / d) % 6.0)
            mx == g -> 60.0 * ((b - r) / d + 2.0)
            else -> 60.0 * ((r - g) / d + 4.0)
        }.let { if (it < 0.0) it + 360.0 else it }
        return ColorHSVa(h, if (mx == 0.0) 0.0 else d / mx, mx, alpha, linearity)
    }

    companion object {
        val PINK = ColorRGBa(1.0, 192 / 255.0, 203 / 255.0)
        val BLACK = ColorRGBa(0.0, 0.0, 0.0)
        val WHITE = ColorRGBa(1.0, 1.0, 1.0)
        val RED = ColorRGBa(1.0, 0.0, 0.0)
        val BLUE = ColorRGBa(0.0, 0.0, 1.0)
        val GREEN = ColorRGBa(0.0, 1.0, 0.0)
        val GRAY = ColorRGBa(0.5, 0.5, 0.5)
        val TRANSPARENT = ColorRGBa(0.0, 0.0, 0.0, 0.0)

        fun fromHex(hex: Int) = ColorRGBa(
            ((hex shr 16) and 0xff) / 255.0, ((hex shr 8) and 0xff) / 255.0, (hex and 0xff) / 255.0
        )
    }
}

private fun s2l(x: Double) = if (x <= 0.04045) x / 12.92 else ((x + 0.055) / 1.055).pow(2.4)
private fun t2s(x: Double) = if (x <= 0.0031308) 12.92 * x else 1.055 * x.pow(1.0 / 2.4) - 0.055

/** Hue in degrees, saturation and value in 0..1. */
data class ColorHSVa(val h: Double, val s: Double, val v: Double, val alpha: Double, val linearity: Linearity) {
    fun shiftHue(degrees: Double) = copy(h = ((h + degrees) % 360.0).let { if (it < 0.0) it + 360.0 else it })

    fun toRGBa(): ColorRGBa {
        val c = v * s
        val hp = h / 60.0
        val x = c * (1.0 - abs(hp % 2.0 - 1.0))
        val (r, g, b) = when (hp.toInt()) {
            0 -> Triple(c, x, 0.0); 1 -> Triple(x, c, 0.0); 2 -> Triple(0.0, c, x)
            3 -> Triple(0.0, x, c); 4 -> Triple(x, 0.0, c); else -> Triple(c, 0.0, x)
        }
        val m = v - c
        return ColorRGBa(r + m, g + m, b + m, alpha, linearity)
    }
}
