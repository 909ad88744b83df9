/*
 * Drives DemoController with synthetic mouse and key events against a channel that only stores
 * values. Loads data sets from a temporary folder and builds targets from a temporary
 * targets.conf, checking each by the values they leave behind.
 */
package demo

import audio.Channel
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper
import demo.model.Demo
import demo.view.DatasetLoader
import demo.view.DemoController
import demo.view.TargetManager
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.openrndr.CharacterEvent
import org.openrndr.KEY_ARROW_DOWN
import org.openrndr.KEY_ARROW_LEFT
import org.openrndr.KEY_ARROW_RIGHT
import org.openrndr.KEY_ARROW_UP
import org.openrndr.KeyEvent
import org.openrndr.KeyModifier
import org.openrndr.MouseEvent
import org.openrndr.Program
import org.openrndr.draw.ColorFormat
import org.openrndr.draw.ColorType
import org.openrndr.math.Vector2

/** The rules under the player: the controller's time conversions, data set environments, targets. */
class PlayerRulesTest {
    /**
     * Stores what the controller writes, so the assertions read back its seeks, pitch and volume.
     */
    class TestChannel : Channel {
        override var position = 0.0
        override var pitch = 1.0
        override var volume = 1.0
        override fun pause() {}
        override fun resume() {}
    }

    @Test
    fun `controller seeks in audio seconds and keeps the cue in demo time`() {
        val program = Program(1280, 720)
        val channel = TestChannel()
        // 10 demo units at time-scale 2: 1070 px over 20 units, 53.5 px a unit, after 200 px of labels
        val controller = DemoController(program, Demo(10.0, 2.0), channel)
        controller.setupInteractions(program)
        fun press(x: Double, vararg m: KeyModifier) = program.mouse.buttonDown.trigger(MouseEvent(Vector2(x, 50.0), Vector2.ZERO, m.toSet()))
        fun key(k: Int) = program.keyboard.keyDown.trigger(KeyEvent(k, "", emptySet()))

        // A click 4 units right of the labels is demo time 4, which at time-scale 2 is 2 audio
        // seconds.
        press(200.0 + 4 * 53.5)
        assertEquals(2.0, channel.position, 1E-9)
        // A click over the labels, left of time 0, is expected to seek to 0.
        press(100.0)
        assertEquals(0.0, channel.position)
        // With shift the click sets the cue at 6 demo units and seeks to 3 seconds.
        press(200.0 + 6 * 53.5, KeyModifier.SHIFT)
        assertEquals(6.0 to 3.0, controller.cuePoint to channel.position)
        // With alt the click is expected to leave the position at 3 seconds.
        press(200.0 + 8 * 53.5, KeyModifier.ALT)
        assertEquals(3.0, channel.position)

        controller.nextLayerObjectTime = { if (it < 7.0) 7.0 else -1.0 }
        controller.previousLayerObjectTime = { -1.0 }
        // From demo time 6 the next object time is 7, which becomes the cue and seeks to 3.5
        // seconds.
        key(KEY_ARROW_RIGHT)
        assertEquals(7.0 to 3.5, controller.cuePoint to channel.position)
        channel.position = 1.0
        // Both lookups give -1.0 from 7 on, and neither key is expected to move the cue or the
        // 1.0-second position.
        key(KEY_ARROW_RIGHT)
        key(KEY_ARROW_LEFT)
        assertEquals(7.0 to 1.0, controller.cuePoint to channel.position)
        // Down is expected to set the cue to the current demo time: 1 second at scale 2 is 2.
        key(KEY_ARROW_DOWN)
        assertEquals(2.0, controller.cuePoint)
        channel.position = 4.0
        // Up seeks to the cue: demo time 2 is 1 audio second.
        key(KEY_ARROW_UP)
        assertEquals(1.0, channel.position)

        // The typed characters are expected to leave pitch at 0.5 and volume at 0.
        for (c in "qqwm") program.keyboard.character.trigger(CharacterEvent(c, emptySet()))
        assertEquals(0.5 to 0.0, channel.pitch to channel.volume)
    }

    @Test
    fun `data sets become name lookups, CBOR replacing JSON of the same name`() {
        val dir = createTempDirectory("datasets").toFile()
        assertEquals(null, DatasetLoader(Demo(dataBase = dir)).apply { loadDatasets() }.environment("a"))
        File(dir, "datasets").mkdir()
        File(dir, "datasets/a.json").writeText("""{"o": {"n": 2, "s": "x", "l": [1, {"k": 3}], "b": true, "z": null}}""")
        File(dir, "datasets/b.json").writeText("""{"v": 1}""")
        // b.cbor replaces b.json. The CBOR Int 7 is read back, where JSON numbers come back as
        // doubles.
        CBORMapper().writeValue(File(dir, "datasets/b.cbor"), mapOf("v" to 7))
        val env = DatasetLoader(Demo(dataBase = dir)).apply { loadDatasets() }.environment

        @Suppress("UNCHECKED_CAST")
        fun Any?.f(n: String) = (this as (String) -> Any?)(n)
        val o = env("a").f("o")
        // A JSON null and an absent key both look up as null.
        assertEquals(listOf(2.0, "x", true, null, null), listOf(o.f("n"), o.f("s"), o.f("b"), o.f("z"), o.f("none")))
        val l = o.f("l") as List<*>
        assertEquals(1.0 to 3.0, l[0] to l[1].f("k"))
        assertEquals(7, env("b").f("v"))
        assertEquals(null, env("c"))
        dir.deleteRecursively()
    }

    @Test
    fun `targets go by order, clear unless their colour is null, and resolve into their destination`() {
        val dir = createTempDirectory("targets").toFile()
        File(dir, "post").mkdir()
        File(dir, "post/targets.conf").writeText("""
            targets {
              z { order = 2 }
              y { order = 1, resolve-to = x, clearColor = [null] }
              x { order = 3, clearColor = [null] }
              w { order = 0, clearColor = [null], depth = depth-stencil, names = [p, q], formats = [r, rgb], types = [float-16] }
            }
        """.trimIndent())
        val targets = TargetManager(Program(), Demo(dataBase = dir), 64, 32)
        // Targets sort by their order values 0 to 3.
        assertEquals(listOf("w", "y", "z", "x"), targets.targetOrder())
        targets.clearTargets()
        assertEquals(setOf("z", "w"), targets.renderTargets.values.keys)
        // Each of w's names gets a colour buffer with its format, and the single type float-16 is
        // expected on both.
        assertEquals(listOf(ColorFormat.R to ColorType.FLOAT16, ColorFormat.RGB to ColorType.FLOAT16),
            targets.renderTargets["w"].colorBuffers.map { it.format to it.type })
        targets.resolveTargets()
        assertEquals(setOf("y", "x"), targets.colorBuffers.values.keys)
        dir.deleteRecursively()
    }
}
