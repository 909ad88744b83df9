// Stands in for ORX's orx-fx Checkers pattern, which can't be had here: nothing is drawn.
package org.openrndr.extra.fx.patterns

import org.openrndr.draw.Filter1to1

class Checkers : Filter1to1()
