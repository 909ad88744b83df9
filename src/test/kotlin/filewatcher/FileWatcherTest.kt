/*
 * Tests the file watcher against a temporary file, pumping the program's dispatcher by hand
 * because no window drives frames here. The first test reads the value through watchFile, rewrites
 * the file and waits for a watch listener to run, expecting that listener to already see the
 * reloaded text. The second registers two watchers on one file and stops one of them, then checks
 * that only the live one is called.
 */
package filewatcher

import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.openrndr.Program

class FileWatcherTest {
    private val program = Program()
    private val file = Files.createTempFile("watched", ".txt").toFile().apply { writeText("one"); deleteOnExit() }

    /** Runs the program's queued tasks, as its frames would, until [done] holds (at most 5 s). */
    private fun runUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            program.dispatcher.execute()
        }
    }

    @Test
    fun `a change reloads the file, then runs the watch listeners`() {
        val text = watchFile(program, file) { it.readText() }
        var seen = ""
        watch(text) { seen = text() }
        assertEquals("one", text())
        file.writeText("two")
        runUntil { seen != "" }
        assertEquals("two", seen)
    }

    @Test
    fun `a stopped watcher stays quiet while another on the same file reloads`() {
        var stopped = 0
        var active = 0
        FileWatcher(program, file) { stopped++ }.stop()
        FileWatcher(program, file) { active++ }
        file.writeText("two")
        runUntil { active > 0 }
        assertTrue(active > 0)
        assertEquals(0, stopped)
    }
}
