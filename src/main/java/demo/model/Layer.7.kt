/*
 * Defines the serializable data model for a layer, using kotlinx.serialization: a start time, a
 * duration, named curve strings, and paths and fonts looked up by key. Each nested Object is an
 * entry whose fields are all optional, covering timing, placement, pose, text, paint and image
 * size. The enums are written under lowercase or hyphenated wire names rather than their Kotlin
 * constant names.
 */
package demo.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * No constructor property here has a default, so decoding fails when any key is missing; id
 * accepts an explicit null.
 */
@Serializable
data class Layer(
    private val id: String?,
    private val time: Double,
    private val duration: Double,
    private val fcurves: Map<String, String>,
    private val paths: Map<String, Path>,
    private val fonts: Map<String, Font>,
) {
    /**
     * Pose constants are read and written by their serial names, so STATIONARY appears as
     * "stationary".
     */
    enum class Pose {
        @SerialName("free") FREE,
        @SerialName("limited") LIMITED,
        @SerialName("stationary") STATIONARY,
    }

    enum class Position {
        @SerialName("absolute") ABSOLUTE,
        /**
         * ON_PATH uses the hyphenated name "on-path" on the wire.
         */
        @SerialName("on-path") ON_PATH,
    }

    @Serializable
    data class Object(
        private val selector: Selector? = null,
        private val cameraType: Camera.CameraType? = null,
        private val id: String? = null,
        private val parentId: String? = null,
        private val prototype: String = "",
        private val time: Double? = null,
        private val times: List<Double>? = null,
        private val duration: Double? = null,
        private val durations: List<Double>? = null,
        private val speed: Double? = null,
        private val type: ObjectType? = null,
        private val position: Position? = null,
        private val pose: Pose? = null,
        private val target: String? = null,
        private val assets: List<String>? = null,
        private val fcurves: Map<String, String> = emptyMap(),
        private val repetitions: Repetitions = Repetitions(),
        private val attributes: Attributes = Attributes(),
        private val data: Map<String, String> = emptyMap(),
        private val functions: Map<String, String> = emptyMap(),
        private val constants: Map<String, Double> = emptyMap(),
        private val listConstants: Map<String, List<Double>> = emptyMap(),
        private val paint: String? = null,
        private val paintOverrides: Paint? = null,
        private val instances: Instances? = null,
        private val texts: List<String>? = null,
        private val textAlign: TextAlign? = null,
        private val fonts: List<String>? = null,
        private val paths: List<String>? = null,
        private val imageWidth: Double? = null,
        private val imageHeight: Double? = null,
        // Runtime-only value; never written out.
        @Transient
        private val frame: Any? = null,
    ) : Cascadable<Object> {
        // TextAlign follows the same lowercase naming, for example CENTER is "center".
        enum class TextAlign {
            @SerialName("left") LEFT,
            @SerialName("center") CENTER,
            @SerialName("right") RIGHT,
        }
    }
}
