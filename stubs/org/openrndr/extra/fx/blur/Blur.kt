// Stands in for ORX's orx-fx blur filters, which can't be had here: parameters only, nothing is drawn.
package org.openrndr.extra.fx.blur

import org.openrndr.draw.Filter1to1
import org.openrndr.math.Vector2

/**
 * No parameter of these filters gets a default here, unlike ORX's filters, which set one for each
 * in their constructors.
 */
class BoxBlur : Filter1to1() {
    var window: Int by parameters
    var gain: Double by parameters
    var spread: Double by parameters
}

class GaussianBloom : Filter1to1() {
    var shape: Double by parameters
    var window: Int by parameters
    var sigma: Double by parameters
    var gain: Double by parameters
    var noiseGain: Double by parameters
    var noiseSeed: Double by parameters
    var passes: Int by parameters
    var pregain: Double by parameters
    var sRGB: Boolean by parameters
}

class HashBlur : Filter1to1() {
    var samples: Int by parameters
    var gain: Double by parameters
    var radius: Double by parameters
    var time: Double by parameters
}

class LaserBlur : Filter1to1() {
    var radius: Double by parameters
    var aberration: Double by parameters
    var amp0: Double by parameters
    var amp1: Double by parameters
    var center: Vector2 by parameters
    var exp: Double by parameters
    var linearInput: Boolean by parameters
    var linearOutput: Boolean by parameters
    var phase: Double by parameters
    var passes: Int by parameters
    var vignette: Double by parameters
    var vignetteSize: Double by parameters
}
