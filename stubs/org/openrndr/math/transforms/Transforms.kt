// Stands in for OPENRNDR's org.openrndr.math.transforms, which can't be had here.
package org.openrndr.math.transforms

import org.openrndr.math.*
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/** Collects transforms; each call multiplies onto [transform] from the right. */
class TransformBuilder(var transform: Matrix44 = Matrix44.IDENTITY) {
    fun translate(offset: Vector2) { transform *= translation(offset.xy0) }
    fun translate(offset: Vector3) { transform *= translation(offset) }
    fun translate(x: Double, y: Double, z: Double = 0.0) { transform *= translation(Vector3(x, y, z)) }
    fun rotate(degrees: Double) { transform *= rotationZ(degrees) }
    fun rotate(axis: Vector3, degrees: Double) { transform *= rotation(axis, degrees) }
    fun scale(s: Double) { transform *= scaling(s, s, s) }
    fun scale(x: Double, y: Double, z: Double = 1.0) { transform *= scaling(x, y, z) }
}

fun buildTransform(builder: TransformBuilder.() -> Unit): Matrix44 = TransformBuilder().apply(builder).transform

private fun translation(offset: Vector3) = Matrix44(
    1.0, 0.0, 0.0, offset.x,
    0.0, 1.0, 0.0, offset.y,
    0.0, 0.0, 1.0, offset.z,
    0.0, 0.0, 0.0, 1.0
)

private fun scaling(x: Double, y: Double, z: Double) = Matrix44(c0r0 = x, c1r1 = y, c2r2 = z, c3r3 = 1.0)

private fun rotationZ(degrees: Double): Matrix44 {
    val c = cos(degrees.asRadians)
    val s = sin(degrees.asRadians)
    return Matrix44(
        c, -s, 0.0, 0.0,
        s, c, 0.0, 0.0,
        0.0, 0.0, 1.0, 0.0,
        0.0, 0.0, 0.0, 1.0
    )
}

/** Rotation by [degrees] around [axis] (right-handed). */
private fun rotation(axis: Vector3, degrees: Double): Matrix44 {
    val a = axis.normalized
    val c = cos(degrees.asRadians)
    val s = sin(degrees.asRadians)
    val t = 1.0 - c
    return Matrix44(
        t * a.x * a.x + c, t * a.x * a.y - s * a.z, t * a.x * a.z + s * a.y, 0.0,
        t * a.x * a.y + s * a.z, t * a.y * a.y + c, t * a.y * a.z - s * a.x, 0.0,
        t * a.x * a.z - s * a.y, t * a.y * a.z + s * a.x, t * a.z * a.z + c, 0.0,
        0.0, 0.0, 0.0, 1.0
    )
}

/** Orthographic projection, mapping the box to -1..1 on each axis. */
fun ortho(left: Double, right: Double, bottom: Double, top: Double, near: Double, far: Double) = Matrix44(
    2.0 / (right - left), 0.0, 0.0, -(right + left) / (right - left),
    0.0, 2.0 / (top - bottom), 0.0, -(top + bottom) / (top - bottom),
    0.0, 0.0, -2.0 / (far - near), -(far + near) / (far - near),
    0.0, 0.0, 0.0, 1.0
)

/** Perspective projection; [fovY] in degrees. */
fun perspective(fovY: Double, aspectRatio: Double, zNear: Double, zFar: Double): Matrix44 {
    val f = 1.0 / tan(fovY.asRadians / 2.0)
    return Matrix44(
        f / aspectRatio, 0.0, 0.0, 0.0,
        0.0, f, 0.0, 0.0,
        0.0, 0.0, (zFar + zNear) / (zNear - zFar), 2.0 * zFar * zNear / (zNear - zFar),
        0.0, 0.0, -1.0, 0.0
    )
}

/** [point] through [view] and [projection] to window coordinates of a [width] x [height] window (y down); z in 0..1. */
fun project(point: Vector3, projection: Matrix44, view: Matrix44, width: Int, height: Int): Vector3 {
    val clip = projection * (view * point.xyz1)
    val ndc = clip.div
    return Vector3((ndc.x + 1.0) * 0.5 * width, (1.0 - ndc.y) * 0.5 * height, (ndc.z + 1.0) * 0.5)
}
