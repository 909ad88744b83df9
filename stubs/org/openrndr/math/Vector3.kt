// Stands in for OPENRNDR's org.openrndr.math, which can't be had here.
package org.openrndr.math

import kotlinx.serialization.Serializable
import kotlin.math.*

@Serializable
data class Vector3(val x: Double, val y: Double, val z: Double) {
    constructor(x: Double) : this(x, x, x)

    val length: Double get() = sqrt(x * x + y * y + z * z)
    val normalized: Vector3 get() = length.let { if (it == 0.0) ZERO else Vector3(x / it, y / it, z / it) }
    val xy: Vector2 get() = Vector2(x, y)
    val xyz0: Vector4 get() = Vector4(x, y, z, 0.0)
    val xyz1: Vector4 get() = Vector4(x, y, z, 1.0)

    // The library's Vector3 also has a dot product and component-wise times and div by another
    // vector, which this stub lacks.
    operator fun plus(v: Vector3) = Vector3(x + v.x, y + v.y, z + v.z)
    operator fun minus(v: Vector3) = Vector3(x - v.x, y - v.y, z - v.z)
    operator fun times(d: Double) = Vector3(x * d, y * d, z * d)
    operator fun div(d: Double) = Vector3(x / d, y / d, z / d)
    operator fun unaryMinus() = Vector3(-x, -y, -z)

    infix fun cross(v: Vector3) = Vector3(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x)
    fun distanceTo(v: Vector3) = (this - v).length
    fun mix(o: Vector3, f: Double) = this * (1.0 - f) + o * f

    companion object {
        val ZERO = Vector3(0.0, 0.0, 0.0)
        val UNIT_X = Vector3(1.0, 0.0, 0.0)
        val UNIT_Y = Vector3(0.0, 1.0, 0.0)
        val UNIT_Z = Vector3(0.0, 0.0, 1.0)
    }
}
