/*
 * Runs filter and layer lab programs with scripted frames and mouse moves, then checks their
 * trace: the order of draw calls in each frame, and named values pulled out with regular
 * expressions. Filter lines are reduced to their class name, so one list compares the whole
 * pipeline. The last test runs FileWatchers01 in-process on a thread, with piped stdin and
 * captured stdout, and steps it one frame at a time.
 */
package lab

import filewatcher.watching
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.io.PrintStream
import kotlin.concurrent.thread
import kotlin.coroutines.cancellation.CancellationException
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import run

class FilterProgramsTest {
    /** Each traced call's name, a filter's by its class. */
    private fun calls(out: String) = out.lines().filter { it.isNotBlank() }.map {
        // For "filter BlitGlitch clip=…" the second word is taken; for "circle center=…" the first
        // word is taken.
        if (it.startsWith("filter ")) it.split(" ")[1] else it.substringBefore(" ")
    }

    /**
     * The name is spliced into the regex as it is, so a pattern such as "FMInternal.*source"
     * matches from that filter's name to its source= field on the same line.
     */
    private fun values(out: String, name: String) = Regex("$name=(\\S+)").findAll(out).map { it.groupValues[1] }.toList()

    @Test
    fun `BadVideo01 advances the filter's iFrame 100 a second`() {
        val out = run("lab.BadVideo01Kt", "frames 3\n")
        // 100 a second at 1.667 per frame means 1/60 s frames: 0, 1.667, 3.333.
        assertEquals(listOf("0.0", "1.667", "3.333"), values(out, "iFrame"))
        assertEquals(List(3) { listOf("clear", "circle", "BadVideo", "image") }.flatten(), calls(out))
    }

    @Test
    fun `BlitGlitch01 glitches the gradient circle drawn into the post input`() {
        val out = run("lab.BlitGlitch01Kt", "frames 2\n")
        assertEquals(List(2) { listOf("circle", "BlitGlitch", "image") }.flatten(), calls(out))
        assertTrue(out.lines()[0].endsWith("shade=[color0,color1] at=(0.0,0.0) angle=0.0 target=640x480"), out)
    }

    @Test
    fun `BlockDither01 scales the dither by the mouse x, then glitches it`() {
        val out = run("lab.BlockDither01Kt", "frames 1\nmove 320 0\nframes 1\nmove 160 0\nframes 1\n")
        // The first frame sees mouse x 0; then x 320 and x 160 of the 640 wide window give 0.5 and
        // 0.25.
        assertEquals(listOf("0.0", "0.5", "0.25"), values(out, "scale"))
        assertEquals(List(3) { listOf("circle", "HilbertDither", "BlitGlitch", "image") }.flatten(), calls(out))
    }

    @Test
    fun `FM01 filters the offscreen circle at the mouse each frame`() {
        val out = run("lab.FM01Kt", "frames 1\nmove 100 200\nframes 1\n")
        assertEquals(List(2) { listOf("clear", "circle", "FastIntegralImage", "FMInternal", "image") }.flatten(), calls(out))
        assertEquals(listOf("(0.0,0.0)", "(100.0,200.0)"), values(out, "center"))
        assertTrue(out.lines().filter { it.startsWith("circle") }.all { it.endsWith("target=640x480") }, out)
        // The filter gets the full 640x480 image and a quarter-size 160x120 one every frame.
        assertEquals(List(2) { "640x480,160x120" }, values(out, "FMInternal.*source"))
    }

    @Test
    fun `BlendOver01 blends the red circle layer over the checkers layer`() {
        val out = run("lab.BlendOver01Kt", "frames 1\n")
        assertEquals(listOf("clear", "clear", "Checkers", "image", "clear", "circle", "Normal", "image"), calls(out))
        assertTrue("filter Normal clip=false source=640x480,640x480 target=640x480" in out.lines(), out)
    }

    /**
     * Per track (by the x its drawing is translated to), the cue letter drawn each frame; each
     * image drawn with a letter must be that letter's (the placeholders' widths are 61 for A up to
     * 69 for X).
     */
    private fun cues(out: String): Map<String, String> {
        val lines = out.lines()
        // Lines are kept by index so that the image line right after each text line can be
        // checked; groupBy keys on the x between "at=(" and the next comma.
        return lines.indices.filter { lines[it].startsWith("text ") }.groupBy({ lines[it].substringAfter("at=(").substringBefore(",") }) {
            val letter = lines[it].substringAfter("text=\"")[0]
            // For example, a D text must be followed by an image of width 61 + 3 = 64.
            assertTrue(lines[it + 1].startsWith("image size=${61 + "ABCDEFGHX".indexOf(letter)}x64"), lines[it + 1])
            letter
        }.mapValues { it.value.joinToString("") }
    }

    @Test
    fun `LipSync01 shows each track's cue from its time up to the next, never the last`() {
        val out = run("lab.LipSync01Kt", "frames 10\n")
        assertEquals(mapOf("0.0" to "XXAAAABB", "408.0" to "XXDDDEEEF", "816.0" to "GGGHHCCC"), cues(out))
    }

    @Test
    fun `LipSync02 starts the cues at 32,74 s, in 512 pixel cells`() {
        // Frame 1965 (32.75 s) is the first at or past 32.74 s: 33 s of frames.
        val out = run("lab.LipSync02Kt", "frames 1975\n")
        // The three tracks sit in cells 512 pixels apart, keyed 0, 512 and 1024.
        assertEquals(mapOf("0.0" to "XXAAABB", "512.0" to "XDDDEEEF", "1024.0" to "GGHHHCCC"), cues(out))
        assertTrue(out.lines().filter { it.startsWith("image") }.all { "target=(0.0,0.0,512.0,512.0)" in it }, out)
    }

    @Test
    fun `FileWatchers01 prints active once a frame and README_md's text when the file changes`() {
        // A loop that never yields would print on: an 'active' past the 300 frames cancels the coroutine.
        val out = object : ByteArrayOutputStream() {
            override fun write(b: ByteArray, off: Int, len: Int) {
                super.write(b, off, len)
                // The whole buffer is counted again on each write, so the throw comes on the write
                // that adds the 301st active line.
                if (toString().lines().count { it == "active" } > 300) throw CancellationException("enough")
            }
        }
        val input = PipedOutputStream()
        val oldIn = System.`in`
        val oldOut = System.out
        System.setIn(PipedInputStream(input))
        System.setOut(PrintStream(out, true))
        val program = thread(isDaemon = true) {
            Class.forName("lab.FileWatchers01Kt").getMethod("main", Array<String>::class.java).invoke(null, arrayOf<String>())
        }
        fun active() = out.toString().lines().count { it == "active" }
        var frames = 0
        try {
            // a frame at a time, until the text is printed or a frame doesn't end
            while (frames < 300 && "# demo" !in out.toString() && active() == frames) {
                // Rewriting README.md with its own text changes only its modification time, which
                // should make the watcher print it; the test expects that text to contain "#
                // demo".
                if (frames == 2) File("README.md").run { writeText(readText()) }
                input.write("frames 1\n".toByteArray())
                input.flush()
                frames++
                val until = System.currentTimeMillis() + 5_000
                // Waits up to 5 s for this frame's active line before the next frame is sent.
                while (active() < frames && System.currentTimeMillis() < until) Thread.sleep(5)
            }
        } finally {
            input.close()
            program.join(10_000)
            System.setIn(oldIn)
            System.setOut(oldOut)
        }
        assertTrue("# demo" in out.toString(), "the file's text is printed")
        // Every frame sent printed exactly one active line.
        assertEquals(frames, active())
        // watching is keyed by the absolute path, while the watcher keeps the relative File it was
        // given.
        assertTrue(watching[File("README.md").absoluteFile.toPath()]!!.any { it.file == File("README.md") })
    }
}
