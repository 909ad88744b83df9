// Stands in for ORX's orx-temporal-blur, which can't be had here: it keeps its settings, blurs nothing.
package org.openrndr.extra.temporalblur

import org.openrndr.Extension

class TemporalBlur : Extension {
    override var enabled = true
    var duration = 1.0
}
