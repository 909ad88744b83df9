/*
 * Describes layer objects whose serializable attribute sets cascade, combining each field with the
 * matching field of a lower set.
 */
package demo.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class Layer {
@Serializable
class Object(val attributes:Attributes) : Cascadable<Object> {
    @Serializable
    data class Attributes(
            @SerialName("stroke-weight") val strokeWeight:AttributeSource? = null,
            val stroke:AttributeSource? = null,
            val fill:AttributeSource? = null
    ) : Cascadable<Attributes>
    {
        @Suppress("unused")
        enum class AttributeSource { user, asset, modulate }



        /**
         * Builds a new set rather than changing either input, pairing each field with the same
         * field of lower through the infix over.
         */
        override fun over(lower: Attributes): Attributes {
            return Attributes(
                    strokeWeight over lower.strokeWeight,
                    stroke over lower.stroke,
                    fill over lower.fill
            )
        }
    }

    companion object {
        /**
         * All three attribute sources are null here.
         */
        val default : Object = Object(Attributes())

    }

}
}
