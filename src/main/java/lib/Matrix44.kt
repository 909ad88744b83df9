/*
 * Builds shear matrices and, from a transform, a rotation whose angle is folded into the range -90
 * to 90 degrees and then capped either hard or smoothly. The skew helpers return plain matrices,
 * and the TransformBuilder versions multiply them onto the transform being built. Both limiters
 * read the angle from where the matrix sends the unit X point and return a new rotation only,
 * dropping any translation or scale.
 */
package lib

import org.openrndr.math.Matrix44
import org.openrndr.math.Vector2
import org.openrndr.math.asDegrees
import org.openrndr.math.asRadians
import org.openrndr.math.clamp
import org.openrndr.math.mix
import org.openrndr.math.transforms.TransformBuilder
import org.openrndr.math.transforms.buildTransform
import kotlin.math.atan2
import kotlin.math.tan

/**
 * The tangent of the angle times factor sits in the first row, so x is sheared in proportion to y.
 */
fun Matrix44.Companion.skewX(angleInDegrees: Double, factor:Double = 1.0): Matrix44 {
    return Matrix44(
        1.0, tan(angleInDegrees.asRadians) * factor, 0.0, 0.0,
        0.0, 1.0, 0.0, 0.0,
        0.0, 0.0, 1.0, 0.0,
        0.0, 0.0, 0.0, 1.0
    )
}

/**
 * Mirrors skewX, with the tangent in the second row, so y is sheared in proportion to x.
 */
fun Matrix44.Companion.skewY(angleInDegrees: Double, factor:Double = 1.0): Matrix44 {
    return Matrix44(
        1.0, 0.0, 0.0, 0.0,
        tan(angleInDegrees.asRadians) * factor, 1.0, 0.0, 0.0,
        0.0, 0.0, 1.0, 0.0,
        0.0, 0.0, 0.0, 1.0
    )
}

fun TransformBuilder.skewX(angleInDegrees: Double, factor: Double = 1.0) {
    transform *= Matrix44.skewX(angleInDegrees, factor)
}

fun TransformBuilder.skewY(angleInDegrees: Double, factor: Double = 1.0) {
    transform *= Matrix44.skewY(angleInDegrees, factor)
}

fun Matrix44.limitRotation(limitInDegrees: Double): Matrix44 {
    val direction = this.times(Vector2.UNIT_X.xy01).xy

    // The mod and the subtraction give a value in -180 to 180, measured from the opposite
    // direction, so an input angle of 30 degrees gives -150.
    var rot = (atan2(direction.y, direction.x).asDegrees.mod(360.0)) - 180.0

    // this tries to keep the angle within 90 - 270 range
    if (rot > 90) {
        // Folding maps rot to 180 - rot above 90 and to -180 - rot below -90, so -150 becomes -30.
        rot = 90 - ((rot)-90)
    } else if (rot < -90) {
        rot = -90 - ((rot) +90)
    }
    rot = rot.coerceIn(-limitInDegrees, limitInDegrees)

    return buildTransform { rotate(rot) }
}


/**
 * When a - b is k or more, h is 1 and the result is b; when it is -k or less, h is 0 and the
 * result is a; in between, the two values are blended and pulled lower.
 */
private fun smin(a:Double, b:Double, k:Double):Double {
    val h = clamp(0.5+0.5*(a-b)/k, 0.0, 1.0)
    return mix(a, b, h) - k * h * (1.0 - h)
}

fun Matrix44.smoothLimitRotation(limitInDegrees:Double, k:Double, scale:Double = 1.0): Matrix44 {
    val direction = this.times(Vector2.UNIT_X.xy01).xy
    var rot = (atan2(direction.y, direction.x).asDegrees.mod(360.0)) - 180.0
    // this tries to keep the angle within 90 - 270 range
    if (rot > 90) {
        rot = 90 - ((rot)-90)
    } else if (rot < -90) {
        rot = -90 - ((rot) +90)
    }
    // The magnitude is limited and the sign restored afterwards; scale is divided back out, so k
    // takes effect in scaled degrees.
    if (rot < 0.0) {
        rot = -smin(limitInDegrees*scale, -rot*scale, k)/scale
    } else {
        rot = smin(limitInDegrees*scale, rot*scale, k)/scale
    }
    return buildTransform {  rotate(rot) }
}
