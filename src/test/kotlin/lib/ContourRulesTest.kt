/*
 * Tests contour helpers: pose matrices at a curve position, frequency filtering of a closed
 * outline, pairwise blending and subdivision, and splitting a compound shape into one node per
 * outer contour. Squares built by a single helper serve as inputs, reversed to make holes.
 */
package lib

import org.openrndr.extra.composition.ShapeNode
import org.openrndr.extra.composition.Style
import org.openrndr.extra.shapes.rectify.RectifiedContour
import org.openrndr.math.Matrix44
import org.openrndr.math.Vector2
import org.openrndr.math.Vector4
import org.openrndr.shape.Shape
import org.openrndr.shape.ShapeContour
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class ContourRulesTest {
    private fun assertNear(expected: Vector2, actual: Vector2, tolerance: Double = 1e-6) =
        assertTrue(expected.distanceTo(actual) < tolerance, "expected $expected, got $actual")

    /**
     * Corners go (x,0), (x+size,0), (x+size,size), (x,size); passing clockwise = false reverses
     * them, which is how the holes below are made.
     */
    private fun square(x: Double, size: Double, clockwise: Boolean = true) =
        listOf(Vector2(x, 0.0), Vector2(x + size, 0.0), Vector2(x + size, size), Vector2(x, size))
            .let { ShapeContour.fromPoints(if (clockwise) it else it.reversed(), true) }

    @Test
    fun `poseParts gives the rotation from the normal and the translation to the position, wrapped when rectified`() {
        val line = ShapeContour.fromPoints(listOf(Vector2(0.0, 0.0), Vector2(100.0, 0.0)), false)
        val (rotation, translation) = line.poseParts(0.25)
        val n = line.normal(0.25)
        assertEquals(n.perpendicular(line.polarity).xy0.xyz0, rotation[0])
        assertEquals(n.xy0.xyz0, rotation[1])
        assertEquals(Vector4.UNIT_W, rotation[3])
        // At t = 0.25 on the 100 long line the position is (25,0), carried in the translation's
        // last column.
        assertEquals(Vector4(25.0, 0.0, 0.0, 1.0), translation[3])
        assertEquals(Vector4.UNIT_X, translation[0])

        val closed = RectifiedContour(square(0.0, 100.0))
        // On a closed rectified contour -0.25 wraps to 0.75; on an open one 1.5 clamps to 1.0 and
        // -0.5 clamps to 0.0.
        assertEquals(closed.poseParts(0.75), closed.poseParts(-0.25))
        val open = RectifiedContour(line)
        assertEquals(open.poseParts(1.0), open.poseParts(1.5))
        assertEquals(open.poseParts(0.0), open.poseParts(-0.5))
        assertEquals(Matrix44.IDENTITY to Matrix44.IDENTITY, RectifiedContour(ShapeContour.EMPTY).poseParts(0.3))
    }

    @Test
    fun `spectralFilter keeps the shape and its centre, drops filtered bands and normalize restores the size`() {
        val circle = ShapeContour.fromPoints((0 until 64).map { i ->
            Vector2(200.0 + 100.0 * cos(i * 2 * PI / 64), 200.0 + 100.0 * sin(i * 2 * PI / 64))
        }, true)
        val kept = circle.spectralFilter(64, smoothing = false) { 1.0 }
        assertTrue(kept.closed)
        // Passing every band keeps each point about 100 from the centre, within 0.5.
        kept.segments.forEach { assertEquals(100.0, it.start.distanceTo(Vector2(200.0, 200.0)), 0.5) }
        // Passing no band and skipping normalization collapses the outline onto its centre, within
        // 3.
        circle.spectralFilter(64, normalize = false, smoothing = false) { 0.0 }
            .segments.forEach { assertNear(Vector2(200.0, 200.0), it.start, 3.0) }

        // A 200 wide square centred on the origin, from -100 to 100 on both axes.
        val box = square(-100.0, 200.0).transform { translate(0.0, -100.0) }
        val lowPass = { t: Double -> if (t < 0.1) 1.0 else 0.0 }
        val plain = box.spectralFilter(64, false, false, lowPass).bounds.width
        val normalized = box.spectralFilter(64, true, false, lowPass).bounds.width
        // The low-pass shrinks the square, and normalization must make the result more than 5%
        // wider than the unnormalized one.
        assertTrue(normalized > plain * 1.05, "$normalized vs $plain")
    }

    @Test
    fun `ShapeContour mix blends segments pairwise and subdivide halves each segment`() {
        val a = square(0.0, 100.0)
        // At 0.25 the first start mixes (0,0) and (100,0) to (25,0); the second segment's end
        // mixes (100,100) and (300,200) to (150,125).
        val m = a.mix(square(100.0, 200.0), 0.25)
        assertNear(Vector2(25.0, 0.0), m.segments[0].start)
        assertNear(Vector2(150.0, 125.0), m.segments[1].end)
        // A four-segment square and a one-segment line can't be paired, so mix throws.
        assertFailsWith<IllegalArgumentException> { a.mix(ShapeContour.fromPoints(listOf(Vector2.ZERO, Vector2(1.0, 1.0)), false), 0.5) }

        val s = a.subdivide()
        assertEquals(8, s.segments.size)
        assertTrue(s.closed)
        // Each segment is split at its middle, so (0,0)-(100,0) gives ends at (50,0) and (100,0).
        assertEquals(Vector2(50.0, 0.0), s.segments[0].end)
        assertEquals(Vector2(100.0, 0.0), s.segments[1].end)
    }

    @Test
    fun `splitCompounds starts a node at each outer contour, puts the holes after it in it and keeps the style`() {
        val node = ShapeNode(Shape(listOf(
            square(0.0, 100.0), square(10.0, 10.0, false),
            square(200.0, 100.0), square(210.0, 10.0, false), square(240.0, 10.0, false)
        ))).also { it.style = Style(strokeWeight = 3.0) }
        val parts = node.splitCompounds()
        // The first outer square takes one hole and the second takes two, giving contour counts of
        // 2 and 3.
        assertEquals(listOf(2, 3), parts.map { it.shape.contours.size })
        assertEquals(200.0, parts[1].shape.contours[0].segments[0].start.x)
        assertTrue(parts.all { it.style == node.style })
    }
}
