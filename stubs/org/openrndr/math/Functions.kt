// Stands in for OPENRNDR's org.openrndr.math, which can't be had here.
package org.openrndr.math

val Double.asDegrees: Double get() = this * 180.0 / Math.PI
val Double.asRadians: Double get() = this * Math.PI / 180.0

fun clamp(x: Double, min: Double, max: Double) = if (x < min) min else if (x > max) max else x

fun mix(a: Double, b: Double, f: Double) = a * (1.0 - f) + b * f

fun smoothstep(edge0: Double, edge1: Double, x: Double): Double {
    val t = clamp((x - edge0) / (edge1 - edge0), 0.0, 1.0)
    return t * t * (3.0 - 2.0 * t)
}
