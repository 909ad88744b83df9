// Stands in for OPENRNDR's org.openrndr.math, which can't be had here.
package org.openrndr.math

fun Double.clamp(min: Double, max: Double) = clamp(this, min, max)
