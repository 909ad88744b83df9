/*
 * Describes render target settings decoded from HOCON: Targets maps a name to each Target, whose
 * scale, samples, depth, order and lists of names, types, formats and clear colors all have
 * defaults, so keys missing from the config keep those values. loadFromHocon parses the file with
 * Typesafe Config and hands the result to kotlinx.serialization.
 */
package demo.model

import com.typesafe.config.ConfigFactory
import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.hocon.Hocon
import kotlinx.serialization.hocon.decodeFromConfig
import org.openrndr.color.ColorRGBa

/**
 * Collection of named targets, loadable from a HOCON file.
 */
@Serializable
data class Targets(
    val targets: Map<String, Target> = mapOf(),
) {
    companion object {

        fun loadFromHocon(file: File): Targets {
            // Without this check a missing file would parse as an empty config and yield no
            // targets.
            if (!file.exists()) {
                throw IllegalArgumentException("'${file.absolutePath}' does not exist")
            }
            // Keys must match property names, except resolveTo, which is read from "resolve-to".
            return Hocon.decodeFromConfig(ConfigFactory.parseFile(file))
        }
    }


    /**
     * Representation of a single target.
     */
    @Serializable
    data class Target(
        val scale: Double = 1.0,
        val names: List<String> = listOf("color"),
        val types: List<Type> = listOf(Type.UINT_8),
        val formats: List<Format> = listOf(Format.RGBA),
        val samples: Int = 0,
        @SerialName("resolve-to") val resolveTo: String? = null,
        val depth: DepthType = DepthType.NONE,
        /** Render ordinal for the target. */
        val order: Int = 0,
        val clearColor: List<ColorRGBa?> = listOf(ColorRGBa.TRANSPARENT),
    ) {

        /**
         * Config values use the serial names, such as "float-16", not the constant names.
         */
        enum class Type {
            @SerialName("uint-8")
            UINT_8,

            @SerialName("float-16")
            FLOAT_16,

            @SerialName("float-32")
            FLOAT_32
        }

        enum class Format {
            @SerialName("rgb")
            RGB,

            @SerialName("rgba")
            RGBA,

            @SerialName("r")
            R,

            @SerialName("rg")
            RG
        }

        /**
         * Written "none" or "depth-stencil" in the config; leaving the key out gives NONE.
         */
        enum class DepthType {
            @SerialName("none")
            NONE,

            @SerialName("depth-stencil")
            DEPTH_STENCIL
        }
    }
}
