/*
 * Checks a real OpenAL channel's seeks at and past the end. Also checks that the player, run in a
 * child JVM with an unknown OpenAL driver, fails with the device message.
 */
package audio

import java.io.File
import java.net.URLClassLoader
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class VorbisChannelTest {
    @Test
    fun `a seek to the sound's end or past it lands at its end and stays there`() {
        val channel = VorbisChannel(File("demos/tutorial/assets/audio.ogg"))
        channel.position = 2.0
        assertEquals(2.0, channel.position, 0.1)
        listOf(channel.duration, channel.duration + 1.0).forEach {
            channel.position = 2.0
            channel.position = it
            // The pause lets the stop take effect before the position is read; a stopped source
            // then reports exactly the duration.
            Thread.sleep(50)
            assertEquals(channel.duration, channel.position)
        }
    }

    @Test
    fun `the player says plainly that it cannot open an audio device`() {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val classPath = (javaClass.classLoader as? URLClassLoader)?.urLs?.joinToString(File.pathSeparator) { File(it.toURI()).path }
        val process = ProcessBuilder(java, "-cp", classPath ?: System.getProperty("java.class.path"), "demo.MainKt")
            .apply { environment()["ALSOFT_DRIVERS"] = "none-such" }
            .redirectInput(ProcessBuilder.Redirect.from(File("/dev/null")))
            .start()
        val err = process.errorStream.bufferedReader().readText()
        process.waitFor()
        assertTrue("cannot open an audio device to play 'demos/tutorial/assets/audio.ogg'" in err, err)
    }
}
