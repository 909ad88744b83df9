// Stands in for OPENRNDR's org.openrndr.math, which can't be had here.
package org.openrndr.math

import kotlinx.serialization.Serializable
import kotlin.math.*

@Serializable
data class Vector4(val x: Double, val y: Double, val z: Double, val w: Double) {
    val length: Double get() = sqrt(x * x + y * y + z * z + w * w)
    val normalized: Vector4 get() = length.let { if (it == 0.0) ZERO else this / it }
    val xy: Vector2 get() = Vector2(x, y)
    val xyz: Vector3 get() = Vector3(x, y, z)
    /** x, y, z divided by w. */
    val div: Vector3 get() = Vector3(x / w, y / w, z / w)

    // Unlike the library's Vector4, this stub has no minus, unary minus or dot product.
    operator fun plus(v: Vector4) = Vector4(x + v.x, y + v.y, z + v.z, w + v.w)
    operator fun times(d: Double) = Vector4(x * d, y * d, z * d, w * d)
    operator fun div(d: Double) = Vector4(x / d, y / d, z / d, w / d)

    fun mix(o: Vector4, f: Double) = this * (1.0 - f) + o * f

    companion object {
        val ZERO = Vector4(0.0, 0.0, 0.0, 0.0)
        val UNIT_X = Vector4(1.0, 0.0, 0.0, 0.0)
        val UNIT_Y = Vector4(0.0, 1.0, 0.0, 0.0)
        val UNIT_Z = Vector4(0.0, 0.0, 1.0, 0.0)
        val UNIT_W = Vector4(0.0, 0.0, 0.0, 1.0)
    }
}
