// Stands in for ORX's orx-poisson-fill, which can't be had here: nothing is drawn.
package org.openrndr.poissonfill

import org.openrndr.draw.Filter1to1

class PoissonFill : Filter1to1()
