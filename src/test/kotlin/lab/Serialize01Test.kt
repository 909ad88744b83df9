/*
 * Runs Serialize01 and expects exactly three lines: the layer encoded as a config object, the
 * parsed intro file, and the decoded layer, whose {row} and {part} placeholders come through
 * unexpanded.
 */
package lab

import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import run

class Serialize01Test {
    @Test
    fun `Serialize01 prints the encoded layer, the parsed intro file and the decoded layer`() {
        val lines = run("lab.Serialize01Kt").trim().lines()
        // The joined output is the failure message, so a mismatch shows every line.
        assertEquals(3, lines.size, lines.joinToString("\n"))
        assertEquals("""Config(SimpleConfigObject({"blend":{"mode":"multiply"},"opacity":4}))""", lines[0])
        assertTrue(lines[1].startsWith("Config(SimpleConfigObject(") && "\"id\":\"intro\"" in lines[1], lines[1])
        assertTrue(lines[2].startsWith("Layer(id=intro, enabled=true, time=0.5, duration=9.5,"), lines[2])
        assertTrue("id=dot-{row}, parentId=title-{part}" in lines[2], lines[2])
    }
}
