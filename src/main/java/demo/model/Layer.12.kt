package demo.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both time and duration must be present when decoding, while id and fcurves may be omitted and
 * fall back to null and an empty map.
 */
@Serializable
data class Layer(
  val id: String? = null,
  val time: Double,
  val duration: Double,
  val fcurves: Map<String, String> = emptyMap(),
  ) {

  @Serializable
  data class Object(
    val selector: Selector? = null,
    val id: String? = null,
    val parentId: String? = null,
    val time: Double? = null,
    val duration: Double? = null,
    val type: ObjectType? = null,
    val fcurves: Map<String, String> = emptyMap(),
  ): Cascadable<Object> {
    companion object {
      /**
       * Every field is null or empty here, so this equals Object() with no arguments.
       */
      val default = Object(
        time = null,
        duration = null,
        type = null,
        fcurves = emptyMap()
      )
    }

    enum class TextAlign {
      /**
       * The SerialName values make these encode as lowercase strings such as "left" instead of the
       * constant names.
       */
      @SerialName("left") LEFT,
      @SerialName("center") CENTER,
      @SerialName("right") RIGHT,
    }


    /**
     * Only from and time are required, and both are strings.
     */
    @Serializable
    data class Selector(
      val from: String,
      val time: String,
      val duration: String? = null,
      val type: String? = null,
      val fcurves: Map<String, String> = emptyMap(),
      val id: String? = null,
      val parentId: String? = null,
    )
  }
}
