// Stands in for ORX's orx-fx blend filters, which can't be had here: parameters only, nothing is drawn.
package org.openrndr.extra.fx.blend

import org.openrndr.draw.Filter2to1

/** A two-input blend; [clip] restricts blending to where the second input covers. */
open class BlendFilter : Filter2to1() {
    var clip: Boolean by parameters

    init {
        clip = false
    }
}

class Normal : BlendFilter()
class Add : BlendFilter()
class Multiply : BlendFilter()
class Subtract : BlendFilter()
