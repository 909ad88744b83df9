// Stands in for ORX's orx-color (presets), which can't be had here.
package org.openrndr.extra.color.presets

import org.openrndr.color.ColorRGBa

/** CSS dark orange, #ff8c00. */
val ColorRGBa.Companion.DARK_ORANGE: ColorRGBa get() = ColorRGBa(1.0, 140 / 255.0, 0.0)
