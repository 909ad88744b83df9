/*
 * Runs lab programs by class name through run, with scripted input of frames and key characters,
 * and checks what they print or the file they write.
 */
package lab

import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper
import java.io.File
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import run

class CoreProgramsTest {
    @Test
    fun `WindowDebug01 opens a window drawing a centred circle after w`() {
        val out = run("lab.WindowDebug01Kt", "frames 2\nchar w\nframes 2\n")
        // Two frames follow the w key, so exactly two circle lines are expected.
        val circles = out.lines().filter { it.startsWith("circle center=(320.0,240.0) r=100.0") }
        assertEquals(2, circles.size, out)
    }

    @Test
    fun `Serialize02 prints its foo with the vanilla type`() {
        assertEquals("""{"type":"vanilla","bla":1}""", run("lab.Serialize02Kt").trim())
    }

    @Test
    fun `Cbor01 writes a one element CBOR array`() {
        // Deleting first means the read can only see a file written by this run.
        File("test.cbor").delete()
        run("lab.Cbor01Kt")
        assertEquals(1, CBORMapper().readValue(File("test.cbor"), List::class.java).size)
    }
}
