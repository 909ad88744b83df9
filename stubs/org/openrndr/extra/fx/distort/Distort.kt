// Stands in for ORX's orx-fx distortion filters, which can't be had here: parameters only, nothing is drawn.
package org.openrndr.extra.fx.distort

import org.openrndr.color.ColorRGBa
import org.openrndr.draw.Filter1to1

/**
 * ORX's TapeNoise gives its parameters defaults when built; this stub gives none, so reading an
 * unset one throws.
 */
class TapeNoise : Filter1to1() {
    var gain: Double by parameters
    var time: Double by parameters
    var deformAmplitude: Double by parameters
    var deformFrequency: Double by parameters
    var gapFrequency: Double by parameters
    var gapHigh: Double by parameters
    var gapLow: Double by parameters
    var noiseLow: Double by parameters
    var noiseHigh: Double by parameters
    var monochrome: Boolean by parameters
    var tint: ColorRGBa by parameters
}

class VideoGlitch : Filter1to1() {
    var time: Double by parameters
    var amplitude: Double by parameters
    var vfreq: Double by parameters
    var pfreq: Double by parameters
    var hfreq: Double by parameters
    var poffset: Double by parameters
    var scrollOffset0: Double by parameters
    var scrollOffset1: Double by parameters
    var borderHeight: Double by parameters
    var linearInput: Boolean by parameters
    var linearOutput: Boolean by parameters
}
