/*
 * Defines serializable Layer enums for pose and position, plus a nested Object with text
 * alignment, each constant stored under its lowercase SerialName string.
 */
package demo.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class Layer {
    enum class Pose {
        @SerialName("free") FREE,

        @SerialName("limited") LIMITED,

        @SerialName("stationary") STATIONARY
    }

    enum class Position {
        @SerialName("absolute") ABSOLUTE,
        /**
         * Serialized as on-path, so renaming this constant leaves saved data readable.
         */
        @SerialName("on-path") ON_PATH
    }

    @kotlinx.serialization.Serializable
    class Object : Cascadable<Object> {
        enum class TextAlign {
            @SerialName("left") LEFT,
            @SerialName("center") CENTER,
            @SerialName("right") RIGHT;
        }
    }
}
