// Stands in for OPENRNDR's org.openrndr.math, which can't be had here.
package org.openrndr.math

import kotlinx.serialization.Serializable
import kotlin.math.*

enum class YPolarity { CW_NEGATIVE_Y }

@Serializable
data class Vector2(val x: Double, val y: Double) {
    constructor(x: Float, y: Float) : this(x.toDouble(), y.toDouble())

    val length: Double get() = sqrt(x * x + y * y)
    val normalized: Vector2 get() = length.let { if (it == 0.0) ZERO else Vector2(x / it, y / it) }
    val xy0: Vector3 get() = Vector3(x, y, 0.0)
    val xy01: Vector4 get() = Vector4(x, y, 0.0, 1.0)
    fun xy0(): Vector3 = xy0

    operator fun plus(v: Vector2) = Vector2(x + v.x, y + v.y)
    operator fun minus(v: Vector2) = Vector2(x - v.x, y - v.y)
    operator fun times(v: Vector2) = Vector2(x * v.x, y * v.y)
    operator fun times(d: Double) = Vector2(x * d, y * d)
    operator fun div(v: Vector2) = Vector2(x / v.x, y / v.y)
    operator fun div(d: Double) = Vector2(x / d, y / d)
    operator fun unaryMinus() = Vector2(-x, -y)

    infix fun cross(v: Vector2) = x * v.y - y * v.x
    fun distanceTo(v: Vector2) = (this - v).length
    fun mix(o: Vector2, f: Double) = this * (1.0 - f) + o * f

    /** Turned by 90 degrees: to the right in y-up space for CW_NEGATIVE_Y. */
    fun perpendicular(polarity: YPolarity) = when (polarity) {
        // This stub's YPolarity has only CW_NEGATIVE_Y, which gives (y, -x); OPENRNDR's YPolarity
        // also has CCW_POSITIVE_Y, which turns the other way.
        YPolarity.CW_NEGATIVE_Y -> Vector2(y, -x)
    }

    companion object {
        val ZERO = Vector2(0.0, 0.0)
        val UNIT_X = Vector2(1.0, 0.0)
    }
}
