// Stands in for ORX's orx-color (tools), which can't be had here.
package org.openrndr.extra.color.tools

import org.openrndr.color.ColorRGBa
import org.openrndr.color.Linearity

/** This colour converted to the linearity of [other]. */
fun ColorRGBa.matchLinearity(other: ColorRGBa): ColorRGBa = when (other.linearity) {
    Linearity.LINEAR -> toLinear()
    Linearity.SRGB -> toSRGB()
    Linearity.UNKNOWN -> if (linearity == Linearity.LINEAR) toSRGB().copy(linearity = Linearity.UNKNOWN) else this
}
