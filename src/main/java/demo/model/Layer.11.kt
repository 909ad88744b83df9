/*
 * Describes a layer as a serializable tree of image objects whose settings merge in levels. Each
 * Cascadable type's over(lower) builds a new value field by field from its own and a lower one's
 * settings: Object.over delegates to Repetitions.over and Attributes.over, while Instances is
 * taken whole. Layer wraps one Object in a Cascade, seeded from Object.default.
 */
package demo.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Layer(
    // Image Layer Objects
    private val object_: Cascade<Object>? = Cascade(Object.default),
) {
    companion object {
        /**
         * Builds the same value as the no-argument constructor, a Cascade holding Object.default.
         */
        fun Default(): Layer = Layer(
            object_ = Cascade(Object.default)
        )
    }

    @Serializable
    data class Object(
        private val speed: Double? = null,
        private val type: ObjectType? = null,
        private val repetitions: Repetitions,
        // Object Geometry, rendering and styling attributes
        private val attributes: Attributes,
        private val instances: Instances? = null,
    ) : Cascadable<Object> {
        companion object {
            /**
             * Repetitions() leaves count, offset and speed null, and speed, type and instances
             * stay null here too.
             */
            val default: Object = Object(
                repetitions = Repetitions(),
                attributes = Attributes.default,
            )
        }

        /**
         * Returns a new Object and changes neither input. Nested settings merge through their own
         * over, but a non-null own Instances replaces lower's entirely, hiding all of its fields.
         */
        override fun over(lower: Object): Object = Object(
            speed = over(speed, lower.speed),
            type = over(type, lower.type),
            repetitions = repetitions.over(lower.repetitions),
            attributes = attributes.over(lower.attributes),
            // TODO, we should cascade instances?
            instances = instances ?: lower.instances,
        )

        @Serializable
        data class Instances(
            val count: Int?,
            val attributes: Map<String, String> = emptyMap(),
        ) : Cascadable<Instances> {
            // Own attributes take precedence over the lower ones
            override fun over(lower: Instances): Instances = copy(
                count = over(count, lower.count),
                attributes = lower.attributes + attributes,
            )
        }

        @SuppressWarnings("EnumNaming")
        enum class ObjectType {
            /**
             * These strings are what kotlinx.serialization writes and reads, so SVG_PATH appears
             * as "svg-path".
             */
            @SerialName("camera") CAMERA,
            @SerialName("svg") SVG,
            @SerialName("svg-path") SVG_PATH,
            @SerialName("image") IMAGE,
            // 3D
            @SerialName("svg-3d") SVG_3D,
            @SerialName("svg-path-3d") SVG_PATH_3D,

            @SerialName("text") TEXT,
            @SerialName("text-path") TEXT_PATH,
            @SerialName("subtitles") SUBTITLES,
            @SerialName("blit") BLIT,
            @SerialName("mesh") MESH,
            @SerialName("wireframe") WIREFRAME,
            @SerialName("circles") CIRCLES,
            @SerialName("mesh-instances") MESH_INSTANCES,
            @SerialName("null") NULL;

            companion object {
                /**
                 * Looks up only eight of the serial names; any other string, such as "camera" or
                 * "image", ends in IllegalStateException from error.
                 */
                fun fromSerialName(name: String): ObjectType = mapOf(
                    "svg" to SVG,
                    "svg-path" to SVG_PATH,
                    "text" to TEXT,
                    "text-path" to TEXT_PATH,
                    "subtitles" to SUBTITLES,
                    "blit" to BLIT,
                    "mesh" to MESH,
                    "null" to NULL
                )[name] ?: error("'name' unknown ObjectType")
            }
        }

        @Serializable
        data class Repetitions(
            val count: Int? = null,
            val offset: String? = null,
            val speed: String? = null,
        ) : Cascadable<Repetitions> {
            /**
             * Each field goes through the same over helper, with this object's value first and
             * lower's second.
             */
            override fun over(lower: Repetitions): Repetitions = Repetitions(
                count = over(count, lower.count),
                offset = over(offset, lower.offset),
                speed = over(speed, lower.speed),
            )
        }

    }
}
