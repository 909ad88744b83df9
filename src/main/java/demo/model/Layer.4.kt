/*
 * Defines a scene layer model that kotlinx.serialization can read and write: a Layer holds maps of
 * fcurve strings, paths and fonts, and nests an Object type for one animated element. An Object
 * describes timing, placement, pose, assets, repetitions, attributes and per-object constants.
 * Because every Object parameter has a default, a sparse document still decodes into a fully
 * populated object. After decoding, each Object still needs its back reference to a Layer
 * assigned, and it gets a random runtime identity that is never written out.
 */
package demo.model

import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * All three maps default to empty, so a layer with none of these keys decodes to empty lookups
 * rather than failing.
 */
@Serializable
class Layer(
        private val fcurves: Map<String, String> = emptyMap(),
        private val paths: Map<String, Path> = emptyMap(),
        private val fonts: Map<String, Font> = emptyMap(),
) {
    /**
     * Constants travel under their SerialName, so the wire form is lowercase, for example
     * "limited" decodes to LIMITED, and any string not listed here fails decoding.
     */
    enum class Pose {
        @SerialName("free")
        FREE,

        @SerialName("limited")
        LIMITED,

        @SerialName("stationary")
        STATIONARY;
    }

    enum class Position {
        @SerialName("absolute")
        ABSOLUTE,

        /**
         * The wire name is hyphenated, so JSON must say "on-path", not "on_path" or "ON_PATH".
         */
        @SerialName("on-path")
        ON_PATH;
    }

    /**
     * When size is missing it falls back to 16.0, while contentScale stays null unless the
     * document gives one.
     */
    @Serializable
    data class Font(
            val name: String,
            val size: Double = 16.0,
            val contentScale: Double? = null,
    )

    @Serializable
    class Object(
            @SerialName("selector") private val selector: Selector? = null,
            @SerialName("cameraType") private val cameraType: Camera.CameraType? = null,
            @SerialName("id") private val id: ClaKey<Object>? = null,
            @SerialName("parent-id") private val parentId: ClaKey<Object>? = null,
            @SerialName("@prototype") private val prototype: ClaKey<Object> = "layer",
            @SerialName("time") private val time: Double? = 0.0,
            @SerialName("times") private val times: List<Double>? = null,
            @SerialName("duration") private val duration: Double? = null,
            @SerialName("durations") private val durations: List<Double>? = null,
            @SerialName("speed") private val speed: Double? = null,
            @SerialName("type") private val type: ObjectType? = ObjectType.SVG,
            @SerialName("position") private val position: Position? = Position.ABSOLUTE,
            @SerialName("pose") private val pose: Pose? = Pose.FREE,
            @SerialName("target") private val target: ClaKey<Object>? = null,
            @SerialName("assets") private val assets: List<ClaKey<AssetKey>>? =
                    listOf("asset-not-specified"),
            @SerialName("fcurves") private val fcurves: Map<String, String> = emptyMap(),
            @SerialName("repetitions") private val repetitions: Repetitions =
                    Repetitions(1, "M0", "M1 h1"),
            @SerialName("attributes") private val attributes: Attributes =
                    Attributes(
                            Attributes.AttributeSource.user,
                            Attributes.AttributeSource.user,
                            Attributes.AttributeSource.user,
                    ),
            @SerialName("data") private val data: Map<String, String> = emptyMap(),
            @SerialName("functions") private val functions: Map<String, String> = emptyMap(),
            @SerialName("constants") private val constants: Map<String, Double> = mapOf(
                "rn" to 1.0,
                "ri" to 0.0,
                "rt" to 0.0,
                "tn" to 1.0,
                "ti" to 0.0,
                "tt" to 0.0,
            ),
            @SerialName("listConstants") private val listConstants: Map<String, List<Double>> =
                    emptyMap(),
            @SerialName("paint") private val paint: String? = null,
            @SerialName("paint-overrides") private val paintOverrides: Paint? = null,
            @SerialName("instances") private val instances: Instances? = null,
            @SerialName("texts") private val texts: List<String>? = null,
            @SerialName("text-align") private val textAlign: TextAlign? = TextAlign.CENTER,
            @SerialName("fonts") private val fonts: List<String>? = null,
            @SerialName("paths") private val paths: List<String>? = null,
            @SerialName(
                    "imageWidth",
            ) private val imageWidth: Double? = null,
            @SerialName("imageHeight") private val imageHeight: Double? = null,
            // Runtime-only value, not serialized
            @Transient private val frame: Any? = null,
    ) : Cascadable<Object> {
        // Runtime-only identity, not serialized
        @Transient
        private val uuid = UUID.randomUUID()

        // The constructor never sets this, so the owning code must assign it before any read, or
        // Kotlin throws UninitializedPropertyAccessException.
        lateinit var layer: Layer

        companion object {
            /**
             * Most values are spelled out explicitly here, but target is "layer" even though the
             * constructor default is null. Parameters left out, such as selector, id, parentId,
             * times and speed, take their constructor defaults.
             */
            val default = Object(
                    cameraType = null,
                    time = 0.0,
                    duration = null,
                    type = ObjectType.SVG,
                    position = Position.ABSOLUTE,
                    pose = Pose.FREE,
                    target = "layer",
                    assets = listOf("asset-not-specified"),
                    fcurves = emptyMap(),
                    repetitions = Repetitions(1, "M0", "M1 h1"),
                    attributes = Attributes(
                            Attributes.AttributeSource.user,
                            Attributes.AttributeSource.user,
                            Attributes.AttributeSource.user,
                    ),
                    constants = mapOf(
                        "rn" to 1.0,
                        "ri" to 0.0,
                        "rt" to 0.0,
                        "tn" to 1.0,
                        "ti" to 0.0,
                        "tt" to 0.0,
                    ),
                    listConstants = emptyMap(),
                    paint = null,
                    texts = null,
                    textAlign = TextAlign.CENTER,
                    fonts = null,
                    paths = null,
            )
        }

        // Alignment is decoded from "left", "center" or "right", and an Object without a
        // "text-align" key gets CENTER.
        enum class TextAlign {
            @SerialName("left")
            LEFT,

            @SerialName("center")
            CENTER,

            @SerialName("right")
            RIGHT;
        }
    }
}
