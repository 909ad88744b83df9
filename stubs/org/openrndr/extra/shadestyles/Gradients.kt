// Stands in for ORX's orx-shade-styles gradients, which can't be had here: they keep their colours, shade nothing.
package org.openrndr.extra.shadestyles

import org.openrndr.color.ColorRGBa
import org.openrndr.draw.ShadeStyle
import org.openrndr.draw.shadeStyle

fun radialGradient(color0: ColorRGBa, color1: ColorRGBa): ShadeStyle = shadeStyle {
    parameter("color0", color0)
    parameter("color1", color1)
}

fun linearGradient(color0: ColorRGBa, color1: ColorRGBa): ShadeStyle = shadeStyle {
    parameter("color0", color0)
    parameter("color1", color1)
}
