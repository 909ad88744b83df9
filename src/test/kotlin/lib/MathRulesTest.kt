/*
 * Tests math helpers: roots of a cubic given as Bernstein coefficients, cutting an fcurve between
 * two x values, skew matrices, folding and limiting a rotation, and blending two segments point by
 * point. Angles are checked by applying a matrix to the unit x vector and taking atan2 in degrees.
 */
package lib

import org.openrndr.extra.fcurve.fcurve
import org.openrndr.math.Matrix44
import org.openrndr.math.Vector2
import org.openrndr.math.Vector4
import org.openrndr.math.asDegrees
import org.openrndr.math.transforms.buildTransform
import org.openrndr.shape.Segment2D
import kotlin.math.atan2
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class MathRulesTest {
    private fun rotated(degrees: Double) = buildTransform { rotate(degrees) }
    private fun Matrix44.angle() = (this * Vector4.UNIT_X).let { atan2(it.y, it.x).asDegrees }
    private fun assertNear(expected: List<Double>, actual: List<Double>) {
        assertEquals(expected.size, actual.size, "$actual")
        // The roots are sorted before comparing, so their order doesn't matter.
        expected.zip(actual.sorted()).forEach { (e, a) -> assertEquals(e, a, 1e-6, "$actual") }
    }

    private fun assertNear(expected: Vector2, actual: Vector2) =
        assertTrue(expected.distanceTo(actual) < 1e-6, "expected $expected, got $actual")

    @Test
    fun `getCubicRoots finds the roots in 0 to 1 of cubic, one-root, quadratic and linear curves`() {
        // Bernstein values of (t-.2)(t-.5)(t-.8), (t-.3)(t^2+1), (t-.25)(t-.75), t-.4 and (t+.5)(t-.5)(t-1.5)
        assertNear(listOf(0.2, 0.5, 0.8), getCubicRoots(-0.08, 0.14, -0.14, 0.08))
        assertNear(listOf(0.3), getCubicRoots(-0.3, -0.3 + 1 / 3.0, -0.3 + 2 / 3.0 - 0.1, 1.4))
        assertNear(listOf(0.25, 0.75), getCubicRoots(0.1875, 0.1875 - 1 / 3.0, 0.1875 - 1 / 3.0, 0.1875))
        assertNear(listOf(0.4), getCubicRoots(-0.4, -0.4 + 1 / 3.0, -0.4 + 2 / 3.0, 0.6))
        // Of the roots -0.5, 0.5 and 1.5, only 0.5 lies in 0 to 1.
        assertNear(listOf(0.5), getCubicRoots(0.375, 0.375 - 0.25 / 3, 0.375 - 0.5 / 3 - 1.5 / 3, -0.375))
    }

    @Test
    fun `subX cuts the curve at both x and extends a short or one-point curve flat`() {
        // a line to (2,2), then a cubic along y = x to (6,6)
        val cut = fcurve("M0 L2 2 C3 3 5 5 6 6").subX(1.0, 4.0)
        assertNear(Vector2(1.0, 1.0), cut.segments.first().start)
        assertNear(Vector2(4.0, 4.0), cut.segments.last().end)
        // Along y = x the cut curve's value at x 3 is 3.
        assertEquals(3.0, cut.value(3.0), 1e-6)
        // A one-point curve at y 2 is extended flat to x 4.
        val extended = fcurve("M2").subX(0.0, 4.0)
        assertEquals(Vector2(4.0, 2.0), extended.segments.last().end)
        assertEquals(2.0, extended.value(3.0), 1e-9)
    }

    @Test
    fun `skewX shifts x by y, skewY shifts y by x, both scaled by factor and composed in order`() {
        // With factor 2, x shifts by 2·tan 45°·y, so (0,1) goes to (2,1), while (1,0) stays put.
        assertNear(Vector2(2.0, 1.0), (Matrix44.skewX(45.0, 2.0) * Vector4(0.0, 1.0, 0.0, 1.0)).xy)
        assertNear(Vector2(1.0, 0.0), (Matrix44.skewX(45.0) * Vector4(1.0, 0.0, 0.0, 1.0)).xy)
        val y = Matrix44.skewY(-45.0, 2.0) * Vector4(1.0, 0.0, 0.0, 1.0)
        assertEquals(-2.0, y.y, 1e-9)
        assertEquals(1.0, y.x, 1e-9)
        // the skew applies before the translation built ahead of it
        val m = buildTransform { translate(10.0, 0.0); skewY(45.0) } * Vector4(0.0, 1.0, 0.0, 1.0)
        assertEquals(10.0, m.x, 1e-9)
        assertEquals(1.0, m.y, 1e-9)
    }

    @Test
    fun `limitRotation turns a pose about 180 degrees into its tilt, folded and clamped to the limit`() {
        // 200° is 20° past 180, within the 30 limit. Against a limit of 10 it clamps to 10, and
        // 160° clamps to -10.
        assertEquals(20.0, rotated(200.0).limitRotation(30.0).angle(), 1e-9)
        assertEquals(10.0, rotated(200.0).limitRotation(10.0).angle(), 1e-9)
        assertEquals(-10.0, rotated(160.0).limitRotation(10.0).angle(), 1e-9)
        // 300° is 120° past 180 and folds to 60; 30° is -150° and folds to -30.
        assertEquals(60.0, rotated(300.0).limitRotation(90.0).angle(), 1e-9)
        assertEquals(-30.0, rotated(30.0).limitRotation(90.0).angle(), 1e-9)
    }

    @Test
    fun `smoothLimitRotation softens the limit by k on both sides, narrowed by scale`() {
        assertEquals(3.0, rotated(200.0).smoothLimitRotation(3.0, 3.0).angle(), 1e-9)
        assertEquals(-3.0, rotated(160.0).smoothLimitRotation(3.0, 3.0).angle(), 1e-9)
        // A 1° tilt is softened to 11/12° with limit and k of 3, but stays at 1° with scale 2.
        assertEquals(11.0 / 12.0, rotated(181.0).smoothLimitRotation(3.0, 3.0).angle(), 1e-9)
        assertEquals(1.0, rotated(181.0).smoothLimitRotation(3.0, 3.0, 2.0).angle(), 1e-9)
        assertEquals(-30.0, rotated(30.0).smoothLimitRotation(90.0, 1.0).angle(), 1e-9)
    }

    @Test
    fun `Segment2D mix blends each point by its own factor and the corner by the first`() {
        val a = Segment2D(Vector2(0.0, 0.0), Vector2(30.0, 0.0))
        val b = Segment2D(Vector2(0.0, 30.0), Vector2(10.0, 30.0), Vector2(20.0, 30.0), Vector2(30.0, 30.0), true)
        // Line a's controls lie at thirds, (10,0) and (20,0), and y is 30 times each factor: 3, 6,
        // 9 and 12.
        val m = a.mix(b, 0.1, 0.2, 0.3, 0.4)
        listOf(Vector2(0.0, 3.0), Vector2(10.0, 6.0), Vector2(20.0, 9.0), Vector2(30.0, 12.0))
            .zip(listOf(m.start) + m.control + m.end).forEach { (e, p) -> assertNear(e, p) }
        assertFalse(m.corner)
        // With the first factor at 0.1 the corner is false; at 0.9 it takes b's true corner.
        assertTrue(a.mix(b, 0.9, 0.0, 0.0, 0.0).corner)
    }
}
