package demo

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.io.PrintStream
import kotlin.concurrent.thread
import kotlin.io.path.createTempDirectory
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail
import org.junit.jupiter.api.Test
import org.lwjgl.openal.AL10.AL_GAIN
import org.lwjgl.openal.AL10.AL_PITCH
import org.lwjgl.openal.AL10.alGetSourcef
import org.lwjgl.openal.AL10.alIsSource
import run

/**
 * The player on demos/tutorial, as README starts it. With TAB the timeline shows the playhead's
 * time (demo time / audio seconds) at the top and the cue point's at the bottom: each frame is
 * read by its playhead readout, which ends the main window's draw calls of that frame.
 */
class PlayerTest {
    private val playhead = Regex("""text position=\(\S+,12\.0\) size=null text="([\d.-]+) / """)
    private val cue = Regex("""text position=\(\S+,708\.0\) size=null text="([\d.-]+) / """)

    /** Each frame's playhead time, cue time and draw calls (ending at its cue readout). */
    private fun frames(out: String): List<Triple<Double, Double, String>> {
        var start = 0
        return cue.findAll(out).map { m ->
            val frame = out.substring(start, m.range.last).also { start = m.range.last }
            Triple(playhead.findAll(frame).last().groupValues[1].toDouble(), m.groupValues[1].toDouble(), frame)
        }.toList()
    }

    @Test
    fun `keys and mouse control playback, frames and post effects follow the audio position`() {
        val input = listOf(
            "frames 5", "key tab", "frames 20",                      // 0..19: playing
            "key space", "frames 10", "key space", "frames 10",      // 20..29: paused, 30..39: playing
            "key space", "press 467.5 100", "frames 1",              // 40: paused, seeked to 2.5
            "shift+press 307 100", "frames 1",                       // 41: cue and position 1.0
            "key arrow-right", "frames 1", "key arrow-right", "frames 1", "key arrow-left", "frames 1", // 42..44
            "key arrow-down", "key home", "frames 1", "key arrow-up", "frames 1", // 45: home, 46: at the cue
            "char q", "char w", "char w", "char f", "frames 1",     // 47: pitch 0.5, 1, 2; playhead centred
            "char m", "press 895.5 100", "frames 1", "key tab", "frames 2" // 48: at 6.5
        ).joinToString("\n")
        val out = run("demo.MainKt", input)
        val frames = frames(out)
        val t = frames.map { it.first }
        val cues = frames.map { it.second }
        assertEquals(49, t.size, "TAB shows the timeline from its first press to its second")

        assertTrue(t[19] > t[0], "playing: $t")
        assertEquals(setOf(t[20]), t.subList(20, 30).toSet(), "paused: $t")
        assertTrue(t[39] > t[29], "resumed: $t")

        val (at, _, seeked) = frames[40]
        assertEquals(2.5, at)
        assertTrue("filter ColorCorrection gamma=1.0 hueShift=0.0 saturation=1.2 brightness=0.3 " in seeked, seeked)
        assertTrue("foregroundColor=rgba(1.0,0.5,1.0,1.0) foregroundOpacity=1.0 threshold0=0.0 threshold1=1.0 thickness=1.5 " in seeked)
        assertTrue("filter HashBlur samples=1 gain=1.0 radius=1.0 " in seeked)
        // the laser blur's own function sets its phase
        assertTrue(Regex("filter LaserBlur .*phase=5.0 ").containsMatchIn(seeked), seeked)
        // at 1.0 the data set's first star sets the hash blur's radius
        assertEquals(1.0 to 1.0, t[41] to cues[41])
        assertTrue("filter HashBlur samples=1 gain=1.0 radius=5.0 " in frames[41].third)

        // arrows: the cue moves to the next, next, previous object time and the position follows
        assertEquals(cues.subList(42, 47), t.subList(42, 45) + listOf(t[44], t[44]))
        assertTrue(1.0 < t[42] && t[42] < t[43] && t[44] == t[42], "${t.subList(42, 45)}")
        assertEquals(listOf(0.0, t[44]), listOf(t[45], t[46]))

        // from 5 on the pipeline-index curve picks the glitch pipeline
        assertEquals(6.5, t[48])
        assertTrue("filter TapeNoise gain=0.3 " in frames[48].third && "amplitude=0.021 " in frames[48].third && "ColorCorrection" !in frames[48].third)
        // 'f' keeps the playhead (its readout 12 px right of it) in the middle
        assertTrue("text position=(652.0,12.0)" in frames[47].third && "text position=(652.0,12.0)" !in frames[46].third)
        // the player's only source (the first one of its context) plays at pitch 0.5 * 2 * 2, muted
        assertEquals(listOf(true, 2.0f, 0.0f), listOf(alIsSource(1), alGetSourcef(1, AL_PITCH), alGetSourcef(1, AL_GAIN)))
    }

    @Test
    fun `editing layer, paint, post and targets files while it plays reloads them`() {
        val dir = createTempDirectory("player").toFile()
        File("demos/tutorial").copyRecursively(dir)
        val out = ByteArrayOutputStream()
        val input = PipedOutputStream()
        val oldIn = System.`in`
        val oldOut = System.out
        System.setIn(PipedInputStream(input))
        System.setOut(PrintStream(out, true))
        var failure: Throwable? = null
        val player = thread { runCatching { main(arrayOf(dir.path)) }.onFailure { failure = it } }

        // draws frames until one passes [check]; the player stays paused at 1.0, its cue point
        fun frameUntil(what: String, check: (String) -> Boolean): String {
            repeat(300) {
                val start = out.size()
                input.write("frames 1\n".toByteArray())
                input.flush()
                while (!playhead.containsMatchIn(out.toString().substring(start))) {
                    failure?.let { throw it }
                    Thread.sleep(5)
                }
                val frame = out.toString().substring(start).substringBefore("image size=1280x720 source=(0.0,0.0,1280.0,720.0)")
                if (check(frame)) return frame
            }
            fail("no frame $what")
        }
        fun edit(name: String, from: String, to: String) =
            File(dir, name).run { writeText(readText().also { assertTrue(from in it, name) }.replace(from, to)) }
        try {
            input.write("key space\nshift+press 307 100\nkey tab\n".toByteArray())
            val first = frameUntil("drawn") { true }
            assertTrue("text=\"Tutorial\"" in first && "filter ColorCorrection" in first && "shade=[image," in first && "extra" !in first, first)

            edit("layers/0500-text.conf", "\"Tutorial\"", "\"Reloaded\"")
            edit("paints/glow.conf", "inputs {", "extra { type = float, keys = [extra], defaults = [1] } }\ninputs {")
            edit("paints/glow.conf", "defaults = [1, 1, 1, 1] }\n}", "defaults = [1, 1, 1, 1] }")
            // pipeline index 9 is clamped to the last pipeline; of two objects setting "amount"
            // the one with the later time wins, a function overrides its object's curve
            edit("post/post.conf", "\"M0 h5 M1 h5\"", "\"M9\"")
            edit("post/post.conf", "{ effect = tape,", """
                { effect = pal, time = 0, duration = 20, fcurves { amount = "M2", pixelation = "M3" }, functions { pixelation = "4" } }
                { effect = pal, time = -1, duration = 20, fcurves { amount = "M5", filter-gain = "M6" } }
                { effect = glitch, time = 0, duration = 20, fcurves { border-height = "M0.1" } }
                { effect = tape,""")
            val reloaded = frameUntil("with the edited layer, paint and post") {
                "text=\"Reloaded\"" in it && ",extra," in it && "filter Pal" in it
            }
            assertTrue("text=\"Tutorial\"" !in reloaded && "filter ColorCorrection" !in reloaded && "filter TapeNoise" in reloaded)
            assertTrue("filter Pal amount=2.0 pixelation=4.0 filter_gain=6.0 filter_invgain=0.0 " in reloaded, reloaded)
            assertTrue("borderHeight=0.1 linearInput=false linearOutput=false " in reloaded)

            // objects on a target that is no longer defined are not drawn
            edit("post/targets.conf", "overlay { order = 1 }", "")
            frameUntil("without the overlay's text") { "text=\"Reloaded\"" !in it }
        } finally {
            input.close()
            player.join(10_000)
            System.setIn(oldIn)
            System.setOut(oldOut)
            dir.deleteRecursively()
        }
        failure?.let { throw it }
    }
}
