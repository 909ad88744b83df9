// Stands in for ORX's orx-fx colour filters, which can't be had here: parameters only, nothing is drawn.
package org.openrndr.extra.fx.color

import org.openrndr.draw.Filter1to1

class ColorCorrection : Filter1to1() {
    var gamma: Double by parameters
    var hueShift: Double by parameters
    var saturation: Double by parameters
    var brightness: Double by parameters
    var contrast: Double by parameters
    var clamped: Boolean by parameters
}

class Pal : Filter1to1() {
    var amount: Double by parameters
    var pixelation: Double by parameters
    var filter_gain: Double by parameters
    var filter_invgain: Double by parameters
}
