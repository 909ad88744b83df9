// Stands in for ORX orx-fcurve (MultiFCurve), which can't be had here.
package org.openrndr.extra.fcurve

import org.openrndr.color.ColorRGBa
import org.openrndr.math.Vector2
import org.openrndr.math.Vector3
import org.openrndr.math.Vector4

/** Named fcurves; a missing or null curve reads as its default. */
open class MultiFCurve(val compounds: Map<String, FCurve?>)

/** Values built from the curves of several keys; overrides replace a key's value by name. */
class CompoundFCurve<T>(
    val keys: List<String>,
    val compounds: List<FCurve?>,
    private val defaults: List<Double>,
    private val build: (List<Double>) -> T
) {
    fun value(t: Double, overrides: Map<String, Any>? = null): T = build(keys.indices.map { i ->
        (overrides?.get(keys[i]) as? Number)?.toDouble() ?: compounds[i]?.value(t) ?: defaults[i]
    })

    fun sampler(): (Double) -> T = { value(it) }
}

private fun <T> MultiFCurve.compound(keys: List<String>, defaults: List<Double>, build: (List<Double>) -> T) =
    CompoundFCurve(keys, keys.map { compounds[it] }, defaults, build)

fun MultiFCurve.double_(key: String, default: Double) = compound(listOf(key), listOf(default)) { it[0] }

/** The value truncated toward zero. */
fun MultiFCurve.int_(key: String, default: Int) = compound(listOf(key), listOf(default.toDouble())) { it[0].toInt() }

/** True where the value is above zero. */
fun MultiFCurve.boolean_(key: String, default: Boolean) =
    compound(listOf(key), listOf(if (default) 1.0 else 0.0)) { it[0] > 0.0 }

fun MultiFCurve.vector2(x: String, y: String, default: Vector2) =
    compound(listOf(x, y), listOf(default.x, default.y)) { Vector2(it[0], it[1]) }

fun MultiFCurve.vector3(x: String, y: String, z: String, default: Vector3 = Vector3.ZERO) =
    compound(listOf(x, y, z), listOf(default.x, default.y, default.z)) { Vector3(it[0], it[1], it[2]) }

fun MultiFCurve.vector4(x: String, y: String, z: String, w: String, default: Vector4) =
    compound(listOf(x, y, z, w), listOf(default.x, default.y, default.z, default.w)) { Vector4(it[0], it[1], it[2], it[3]) }

fun MultiFCurve.rgba(r: String, g: String, b: String, a: String, default: ColorRGBa) =
    compound(listOf(r, g, b, a), listOf(default.r, default.g, default.b, default.alpha)) { ColorRGBa(it[0], it[1], it[2], it[3]) }
