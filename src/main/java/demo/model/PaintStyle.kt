/*
 * PaintStyle is a shader style read from a HOCON file: vertex and fragment snippet strings, named
 * parameters, and texture inputs with sampling settings. loadFromHocon parses the file with
 * Typesafe Config and decodes it through kotlinx.serialization. watch passes that load to
 * programWatchFile as its callback and wraps any failure with the file path. The nested enums turn
 * config words such as "trilinear" or "repeat" into OPENRNDR filter and wrap constants.
 */
package demo.model

import com.typesafe.config.ConfigFactory
import filewatcher.programWatchFile
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.hocon.Hocon
import kotlinx.serialization.hocon.decodeFromConfig
import org.openrndr.Program
import org.openrndr.draw.MagnifyingFilter
import org.openrndr.draw.MinifyingFilter
import java.io.File

@Serializable
data class PaintStyle(
    val vertexPreamble: String = "",
    val vertexTransform: String = "",
    val fragmentPreamble: String = "",
    val fragmentTransform: String = "",
    val parameters: Map<String, Parameter> = emptyMap(),
    val inputs: Map<String, Input> = emptyMap()
) {
    companion object {
        /**
         * A missing file fails in require with IllegalArgumentException before any parsing; keys
         * absent from the file take the constructor defaults.
         */
        fun loadFromHocon(file: File): PaintStyle {
            require(file.exists()) {
                "'${file.absolutePath}' does not exist"
            }
            return Hocon.decodeFromConfig(ConfigFactory.parseFile(file))
        }

        fun watch(program: Program, demo: Demo, file: File) = programWatchFile(program ,file) {
            // Any error, including the require failure, is rethrown as a RuntimeException naming
            // file.path and keeping the original as its cause.
            try {
                loadFromHocon(file)
            } catch (e: Throwable) {
                throw RuntimeException("error while loading '${file.path}'", e)
            }
        }
    }

    /**
     * Keys use hyphenated names such as wrap-u; an input with no settings samples
     * images/black.png, clamped and linearly filtered.
     */
    @Serializable
    data class Input(
        val default : String = "images/black.png",
        @SerialName("wrap-u") val wrapU : WrapMode = WrapMode.CLAMP,
        @SerialName("wrap-v") val wrapV : WrapMode = WrapMode.CLAMP,
        @SerialName("min-filter") val minFilter : TextureFilter = TextureFilter.LINEAR,
        @SerialName("mag-filter") val magFilter : TextureFilter = TextureFilter.LINEAR
    )

    enum class TextureFilter {
        @SerialName("nearest") NEAREST,
        @SerialName("linear") LINEAR,
        @SerialName("trilinear") TRILINEAR;

        fun minFilter() =
            when (this) {
                NEAREST -> MinifyingFilter.NEAREST
                LINEAR -> MinifyingFilter.LINEAR
                TRILINEAR -> MinifyingFilter.LINEAR_MIPMAP_LINEAR
            }

        fun magFilter() =
            when (this) {
                NEAREST -> MagnifyingFilter.NEAREST
                LINEAR -> MagnifyingFilter.LINEAR
                // Magnification has no mipmap variant, so TRILINEAR gives plain LINEAR here.
                TRILINEAR -> MagnifyingFilter.LINEAR
            }
    }

    enum class WrapMode {
        @SerialName("clamp") CLAMP,
        @SerialName("repeat") REPEAT;

        fun wrapMode() =
            when(this) {
                // CLAMP becomes CLAMP_TO_EDGE, so coordinates outside 0..1 reuse the edge texels.
                CLAMP -> org.openrndr.draw.WrapMode.CLAMP_TO_EDGE
                REPEAT -> org.openrndr.draw.WrapMode.REPEAT
            }
    }
}
