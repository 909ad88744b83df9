package demo.model

import com.typesafe.config.ConfigFactory
import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.hocon.Hocon
import kotlinx.serialization.hocon.decodeFromConfig

/**
 * A demo's settings, read from the file `demo.conf` in its folder: the length of its timeline and
 * the scale from demo time to audio seconds (demo time = seconds * timeScale).
 */
@Serializable
data class Demo(
    val duration: Double = 60.0,
    @SerialName("time-scale") val timeScale: Double = 1.0,
    /** The demo's folder, holding layers/, paints/, post/, datasets/ and assets/. */
    @Transient val dataBase: File = File("demos/tutorial"),
) {
    val assetPath get() = File(dataBase, "assets")

    companion object {
        fun loadFromHocon(dataBase: File): Demo {
            val file = File(dataBase, "demo.conf")
            // A missing file fails with its absolute path, like PaintStyle and Targets.
            require(file.exists()) { "'${file.absolutePath}' does not exist" }
            return Hocon.decodeFromConfig<Demo>(ConfigFactory.parseFile(file)).copy(dataBase = dataBase)
        }
    }
}
