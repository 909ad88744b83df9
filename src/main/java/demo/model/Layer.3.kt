/*
 * Layer holds a timed scene description made of named fcurves, named paths and a camera, and reads
 * it from or writes it to HOCON through kotlinx.serialization. watch hands a loader to
 * programWatchFile. The loader decodes the file, records it as the source file and resolves the
 * layer against the demo and selector context. Any failure is wrapped with the file's path.
 */
package demo.model

import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigRenderOptions
import filewatcher.programWatchFile
import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.hocon.Hocon
import org.openrndr.Program

@Serializable
data class Layer(val time: Double, val fcurves: Map<String, String>, val paths: Map<String, Path>, val camera: Camera)
{
    /**
     * The SerialName strings are the values written in HOCON, so the file uses "absolute" or
     * "on-path".
     */
    enum class Position {
        @SerialName("absolute")
        ABSOLUTE,

        @SerialName("on-path")
        ON_PATH
    }

    /**
     * Every Camera field has a default, so a config may leave out any of them.
     */
    @Serializable
    data class Camera(
        val time: Double = 0.0,
        val type: CameraType = CameraType.ORTHO,
        val fcurves: Map<String, String> = mapOf(),
        val position: Position = Position.ABSOLUTE,
        val paths: List<String> = listOf()
    ) {
        enum class CameraType {
            @SerialName("ortho")
            ORTHO,

            @SerialName("perspective")
            PERSPECTIVE
        }
    }

    companion object {
        fun loadFromHocon(file: File): Layer {
            // A missing file fails here with the absolute path in the message, before any parsing.
            require(file.exists()) { "'${file.absolutePath}' does not exist" }
            val config = ConfigFactory.parseFile(file)
            return Hocon.decodeFromConfig(serializer(), config)


        }
        fun saveToHocon(layer: Layer, file: File) {
            val config = Hocon.encodeToConfig(Layer.serializer(), layer)
            // The output is HOCON rather than JSON and has no comments; writeText replaces the
            // file's contents.
            val string = config.root().render(
                ConfigRenderOptions.defaults().setComments(false).setJson(false).setOriginComments(false)
            )
            file.writeText(string)
        }
        fun watch(program: Program, demo: Demo, selectorContext: (String) -> Any?, file: File): () -> Layer {
            // The returned function gives the Layer produced by this block, whose value is the
            // result of resolve.
            return programWatchFile(program, file) {
                try {
                    val layer = loadFromHocon(file)
                    layer.setSourceFile(file)
                    layer.resolve(demo, selectorContext)
                } catch (e: Throwable) {
                    // Any Throwable is caught, so every loading error names the file that caused
                    // it.
                    throw RuntimeException("error while loading '${file.path}'", e)
                }
            }
        }
    }
}
