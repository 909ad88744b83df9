package audio

import java.io.File
import java.net.URLClassLoader
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class VorbisChannelTest {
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
