/*
 * Holds one layer's settings for kotlinx.serialization: enabled flag, start time, duration,
 * stacking order, blend mode, named maps of curves, prototypes, paths, paints and fonts, an object
 * list and a camera. Every property has a default, so keys absent from the input decode to those
 * values.
 */
package demo.model

import java.io.File
import java.util.UUID

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
class Layer(
    private val id: String? = null,
    private val enabled: Boolean = true,
    private val time: Double = 0.0,
    private val duration: Double = Double.MAX_VALUE,

    @SerialName("z-index")
    private val zIndex: Int = 0,
    private val blend: Blend = Blend(),
    private val fcurves: Map<String, String> = emptyMap(),
    private val prototypes: Map<String, Object> = emptyMap(),
    private val objects: List<Object> = emptyList(),
    private val paths: Map<String, Path> = emptyMap(),
    private val paints: Map<String, Paint> = emptyMap(),
    private val fonts: Map<String, Font> = emptyMap(),
    private val camera: Camera = Camera()
) {
    /**
     * Not serialized, so decoding gives each instance a new random UUID.
     */
    @Transient
    private val uuid: UUID = UUID.randomUUID()

    /**
     * Excluded from serialization, so it is null right after decoding.
     */
    @Transient
    private var sourceFile: File? = null

    @Serializable
    data class Blend(
        val mode: BlendMode = BlendMode.normal
    ) {
        /**
         * Constants encode by their own names, so input must use lowercase "normal" or "multiply".
         */
        @Serializable
        enum class BlendMode {
            normal,
            multiply
        }
    }

}
