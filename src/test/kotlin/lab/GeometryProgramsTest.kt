/*
 * Runs geometry lab programs with scripted frames and mouse input and checks the numbers in their
 * traced draw calls. Helpers pick lines by call name, parse a parenthesised list such as
 * bounds=(…) into doubles, and read an angle in degrees. Most checks compare with a tolerance,
 * because the positions come from curve sampling and filtering.
 */
package lab

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import run

class GeometryProgramsTest {
    private fun lines(out: String, call: String) = out.lines().filter { it.startsWith("$call ") }
    private fun nums(line: String, name: String) =
        Regex("$name=\\(([^)]*)\\)").find(line)!!.groupValues[1].split(",").map { it.toDouble() }
    private fun angle(line: String) = Regex("angle=(\\S+)").find(line)!!.groupValues[1].toDouble()
    private fun near(a: Double, b: Double, eps: Double) = abs(a - b) <= eps

    @Test
    fun `FFT01 leaves the contour whole at mouse x 0 and shrinks it as the mouse moves right`() {
        val b = lines(run("lab.FFT01Kt", "frames 1\nmove 320 0\nframes 1\n"), "contour").map { nums(it, "bounds") }
        // With no filtering the contour keeps its full 100,100,440,280 bounds; after the move, its
        // last two bounds values fall below 300 and 200.
        assertEquals(listOf(100.0, 100.0, 440.0, 280.0), b[0])
        assertTrue(b[1][2] < 300.0 && b[1][3] < 200.0, "$b")
    }

    @Test
    fun `FFT02 draws the filtered scatter contour as 512 closed segments`() {
        val c = lines(run("lab.FFT02Kt", "frames 2\n"), "contour")
        assertEquals(2, c.size)
        assertTrue(c.all { it.startsWith("contour segments=512 closed=true") }, "$c")
    }

    @Test
    fun `FFT03 keeps the power with both filters open and loses it with both closed`() {
        val out = run("lab.FFT03Kt", "move 720 0\nframes 1\nmove 0 720\nframes 1\n")
        // Mouse x 720 opens both filters and the third field stays at 1.0; mouse y 720 closes both
        // and it rises above 2.
        val ratios = out.lines().filter { it.startsWith("powers: ") }.map { it.split(", ")[2].toDouble() }
        assertEquals(1.0, ratios[0], 1e-6)
        assertTrue(ratios[1] > 2.0, "$ratios")
    }

    @Test
    fun `FFT04 filters the rectangle by the mouse x`() {
        val b = lines(run("lab.FFT04Kt", "move 640 0\nframes 1\nmove 320 0\nframes 1\nmove 0 0\nframes 1\n"), "contour")
            .map { nums(it, "bounds") }
        assertTrue(b[0].zip(listOf(100.0, 100.0, 440.0, 280.0)).all { (a, e) -> near(a, e, 2.0) }, "$b")
        assertNotEquals(b[0], b[1])
        // At mouse x 0 the width and height together are zero, so the rectangle collapses to a
        // point.
        assertEquals(0.0, b[2][2] + b[2][3], 0.01)
    }

    @Test
    fun `Blend03 morphs one open contour into the other over time`() {
        // the pulse runs along the curve in 10 s: in 5 s every part of it has changed
        val c = lines(run("lab.Blend03Kt", "frames 300\n"), "contour")
        assertEquals(300, c.size)
        assertTrue(c.all { "closed=false" in it }, "$c")
        assertTrue(c.map { nums(it, "bounds") }.distinct().size > 1)
    }

    @Test
    fun `ConveyorBelt01 moves its 50 rectangles along the curve each frame`() {
        val out = run("lab.ConveyorBelt01Kt", "frames 2\n")
        assertEquals(2, lines(out, "contour").count { "closed=true" in it })
        val at = lines(out, "rectangle").map { nums(it, "at") }
        assertEquals(100, at.size)
        // The first frame's 50 rectangles are at distinct places, and each one's second-frame
        // position differs from it yet lies within 50 pixels.
        assertEquals(50, at.take(50).distinct().size)
        assertTrue((0 until 50).all { at[it] != at[it + 50] && hypot(at[it][0] - at[it + 50][0], at[it][1] - at[it + 50][1]) < 50.0 })
    }

    @Test
    fun `PoseLimit01 turns its rectangles no further than 3 degrees`() {
        val r = lines(run("lab.PoseLimit01Kt", "frames 2\n"), "rectangle")
        assertEquals(40, r.size)
        // With a 3 degree limit every angle is within ±3, and not all of them are equal.
        assertTrue(r.all { abs(angle(it)) <= 3.0 }, "$r")
        assertTrue(r.map { angle(it) }.distinct().size > 1)
    }

    @Test
    fun `PoseLimit02 puts each rectangle on the circle, turned with it, with its marker`() {
        val out = run("lab.PoseLimit02Kt", "frames 1\n")
        val r = lines(out, "rectangle")
        val marks = lines(out, "circle").map { nums(it, "center") }
        assertEquals(20, r.size)
        r.forEachIndexed { i, line ->
            val at = nums(line, "at")
            // Circles and rectangles are drawn in the same order, so the i-th marker pairs with
            // the i-th rectangle.
            assertTrue(near(at[0], marks[i][0], 0.01) && near(at[1], marks[i][1], 0.01), line)
            assertEquals(200.0, hypot(at[0] - 360.0, at[1] - 360.0), 0.5)
            // Rectangle i should face 18·i degrees, 20 of them around the circle. The expression
            // folds the difference into -180..180, so 359.8 against 0 gives (359.8 + 540) % 360 -
            // 180 = -0.2.
            assertEquals(0.0, ((angle(line) - 18.0 * i) % 360.0 + 540.0) % 360.0 - 180.0, 0.5)
        }
    }

    @Test
    fun `TextureCurve01 strokes the closed curve 400 wide with the texture`() {
        val out = run("lab.TextureCurve01Kt", "frames 2\n")
        val p = lines(out, "path")
        assertEquals(2, lines(out, "clear").size)
        assertEquals(2, p.size)
        assertTrue(p.all { "closed=true" in it && "weight=400.0 shade=[length,image,offset]" in it }, "$p")
    }

    @Test
    fun `TextureCurve02 moves its short piece of the curve along`() {
        val p = lines(run("lab.TextureCurve02Kt", "frames 3\n"), "path")
        assertEquals(3, p.size)
        assertTrue(p.all { "closed=false" in it }, "$p")
        assertNotEquals(nums(p[0], "bounds"), nums(p[2], "bounds"))
    }

    @Test
    fun `TextureCurve03 turns each of its 11 pieces upright from its row's anchor`() {
        val p = lines(run("lab.TextureCurve03Kt", "frames 1\n"), "path")
        assertEquals(11, p.size)
        p.forEachIndexed { k, line ->
            val at = nums(line, "at")
            val a = angle(line) * PI / 180.0
            // This is the offset from the piece's position to its row anchor; for k = 0 the anchor
            // is (940, 700).
            val dx = 540.0 - (k - 5) * 80.0 - at[0]
            val dy = 700.0 - at[1]
            // the model takes the piece's start to (540 - i * 80, 700), i = k - 5
            val px = cos(a) * dx + sin(a) * dy
            val py = -sin(a) * dx + cos(a) * dy
            val b = nums(line, "bounds")
            assertTrue(px > b[0] - 0.1 && px < b[0] + b[2] + 0.1 && py > b[1] - 0.1 && py < b[1] + b[3] + 0.1, line)
        }
    }

    @Test
    fun `CurveViz01 draws the curve's knots, controls and a marker starting on the first knot`() {
        val out = run("lab.CurveViz01Kt", "frames 1\n")
        assertTrue(lines(out, "contour").single().startsWith("contour segments=7 closed=true"))
        val knots = lines(out, "circle").filter { "r=5.0" in it }.map { nums(it, "center") }
        // The knots alternate 250 and 150 pixels from the window centre (320,240), one for each of
        // the seven closed segments.
        assertEquals(listOf(250.0, 150.0, 250.0, 150.0, 250.0, 150.0, 250.0), knots.map { Math.round(hypot(it[0] - 320.0, it[1] - 240.0)).toDouble() })
        // Two control points per segment: 7 · 2 = 14 small circles.
        assertEquals(14, lines(out, "circle").count { "r=3.0" in it })
        // The marker sits at 320 + 250 = 570 on the centre row, on the first knot.
        assertEquals(listOf(570.0, 240.0), nums(lines(out, "rectangle").single(), "at"))
    }

    @Test
    fun `TypePath01 lays fewer glyphs as its path shrinks`() {
        val v = lines(run("lab.TypePath01Kt", "frames 200\n"), "drawVertexBuffer")
            .map { Regex("vertices=(\\d+)").find(it)!!.groupValues[1].toInt() }
        // Vertex counts come in sixes. The first frame's 1200 is 200 groups, and the last frame
        // must have fewer than 100 groups but at least one vertex.
        assertTrue(v.all { it % 6 == 0 } && v.first() == 1200 && v.last() in 1 until 600, "${v.first()} ${v.last()}")
    }

    @Test
    fun `CameraTranslation follows moves with the dot and pans the view by drags`() {
        val c = lines(run("lab.CameraTranslationKt", "move 100 100\nframes 1\npress 100 100\ndrag 150 130\nframes 1\n"), "circle")
        // Each frame draws two circles, and the second of each frame is checked. The drag from
        // (100,100) to (150,130) pans the view by (50,30), which shows as the at= translation
        // while the centre stays at (100,100).
        assertEquals(listOf(100.0, 100.0), nums(c[1], "center"))
        assertEquals(listOf(100.0, 100.0), nums(c[3], "center"))
        assertEquals(listOf(50.0, 30.0), nums(c[3], "at"))
    }

    @Test
    fun `Circles01 times each of its 1000 circles inside the window`() {
        val out = run("lab.Circles01Kt", "frames 1\n")
        val c = lines(out, "circle").map { nums(it, "center") }
        assertEquals(1000, c.size)
        assertTrue(c.all { it[0] in 0.0..640.0 && it[1] in 0.0..480.0 })
        // Each circle prints its own timing line, such as 12ms, one per circle.
        assertEquals(1000, out.lines().count { it.matches(Regex("\\d+ms")) })
    }

    @Test
    fun `FMABench01 prints both timings and sums each of its 10 rounds`() {
        val l = run("lab.FMABench01Kt").lines().filter { it.isNotBlank() }
        // Ten rounds, each printing a normal line and then an fma line, compared by the text
        // before the colon; the number after the comma, divided by 1e8, must be within 1% of 1.
        assertEquals(List(10) { listOf("normal", "fma") }.flatten(), l.map { it.substringBefore(":") })
        // the mean of x*x + y*y + z*z over uniform 0..1 is 1
        assertTrue(l.all { abs(it.substringAfter(", ").toDouble() / 1e8 - 1.0) < 0.01 }, "$l")
    }

    @Test
    fun `RedirectOut shows the last 20 writes, two per typed character, until a backtick hides it`() {
        val keys = ('a'..'l').joinToString("") { "char $it\n" }
        val t = lines(run("lib.RedirectOutKt", keys + "frames 1\nchar `\nframes 1\n"), "text")
        // Twelve characters from a to l at two writes each make 24 writes; the last 20 keep c to
        // l, and the frame after the backtick adds no text line.
        assertEquals(('c'..'l').map { "\"CharacterEvent(character=$it, modifiers=[])\"" }, t.map { it.substringAfter("text=").substringBefore(" fill") })
    }
}
