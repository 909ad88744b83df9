// Stands in for ORX's orx-integral-image, which can't be had here: nothing is computed on the GPU.
package org.openrndr.extra.integralimage

import org.openrndr.draw.Filter1to1

class FastIntegralImage : Filter1to1()
