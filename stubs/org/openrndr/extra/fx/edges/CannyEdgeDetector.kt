// Stands in for ORX's orx-fx CannyEdgeDetector, which can't be had here: parameters only, nothing is drawn.
package org.openrndr.extra.fx.edges

import org.openrndr.color.ColorRGBa
import org.openrndr.draw.Filter1to1

class CannyEdgeDetector : Filter1to1() {
    var backgroundColor: ColorRGBa by parameters
    var backgroundOpacity: Double by parameters
    var foregroundColor: ColorRGBa by parameters
    var foregroundOpacity: Double by parameters
    var threshold0: Double by parameters
    var threshold1: Double by parameters
    var thickness: Double by parameters
    var fade: Double by parameters
}
