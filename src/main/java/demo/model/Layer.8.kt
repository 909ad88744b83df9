/*
 * Holds a serializable layer model: a layer with private timing fields, function maps, and maps of
 * named paths and fonts, plus the nested Object type for one drawn item. Nested enums use
 * SerialName to read and write lowercase or hyphenated names. Nearly every field is nullable or
 * has a default, so serialized input may leave it out. Both Layer and Object get a random UUID
 * marked Transient, so it is never written out and is created again on every decode.
 */
package demo.model

import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
class Layer
{
    // Defaults to null, so decoded data may omit it.
    private val id: String? = null

    // time or 0
    private  val time : Double =0.0

    private val duration : Double = 0.0

    // time functions attached to run time or local variables
	private val fcurves : Map<String,String> = mutableMapOf<String,String>()

    // Serialized as lowercase words: decoding "limited" yields LIMITED.
    enum class Pose
    {
        @SerialName("free")
        FREE,
        @SerialName("limited")
        LIMITED,
        @SerialName("stationary")
        STATIONARY
    }
	enum class Position
	{
		// The hyphenated "on-path" maps to ON_PATH.
		@SerialName("absolute")
		ABSOLUTE,
		@SerialName("on-path")
		ON_PATH
	}

    // selectPath and type have no defaults, so decoded data must supply them. compounds nests
    // further Path values recursively.
    @Serializable
	class Path
	(
		// Assets
        val pathAsset : String? = null,
        val selectPath: String,
		val type : String,
		val compounds: List<Path>? = null,
		// execution rules
		val fcurves : Map<String,String> = mutableMapOf()
    ) : AssetKey

	@Serializable class Font
		(
       /** font name */
       val  name: String,
		/** font size */
		val size : Double,
		val contentScale: Double? = null
	)

	// Keyed by name. An empty mutable map is used when the input has none.
	open val paths: Map<String, Path> = mutableMapOf()

    open val fonts: Map<String, Font> = mutableMapOf()

    // not serialized, a new id per instance
    @Transient
    private val uuid : UUID = UUID.randomUUID()

	// No constructor field is required, so an empty object decodes to all nulls, empty maps,
	// default Repetitions and Attributes, and an empty prototype.
	@Serializable
	class Object
	(
        val selector: Selector? = null,
        @SerialName("camera-type")
        val  cameraType: Camera.CameraType? = null,
        override val id: String? = null,
        @SerialName("parent-id")
        val parentId: String? = null,
        val prototype: String = "",
        val  time: Double? = null,
        val  times: List<Double>? = null,
        val  duration: Double? = null,
        val  durations: List<Double>? = null,
        val  speed: Double? = null,
        // functional types
        val  type: ObjectType? = null,
        val  position: Position? = null,
        val  pose: Pose? = null,
        val  target: String? = null,
        val  assets: List<String>? = null,
        val  fcurves: Map<String,String> = emptyMap(),
        val  repetitions: Repetitions = Repetitions(),
        // object attributes
        val  attributes: Attributes = Attributes(),
        val  data: Map<String,String> = emptyMap(),
        val  functions: Map<String,String> = emptyMap(),
        val  constants: Map<String,Double> = emptyMap(),
        @SerialName("list-constants")
        val  listConstants: Map<String,List<Double>> = emptyMap(),
        val  paint: String? = null,
        @SerialName("paint-overrides")
        val  paintOverrides: Paint? = null,
        // when the instances is null (default) the instance is drawn once
        val  instances: Instances? = null,
        val  texts: List<String>? = null,
        @SerialName("text-align")
        val  textAlign: TextAlign? = null,
        val  fonts: List<String>? = null,
        val  paths: List<String>? = null,
        @SerialName("image-width")
        val  imageWidth: Double? = null,
        @SerialName("image-height")
        val  imageHeight: Double? = null
    ) : Cascadable<Object>
	{
        // Serialized as "left", "center" and "right".
        enum class TextAlign
        {
			@SerialName("left")
			LEFT,
			@SerialName("center")
			CENTER,
			@SerialName("right")
			RIGHT
        }

        // Transient, so it is neither read from nor written to serialized data and stays at its
        // initial value.
        @Transient
        protected open val frame: Any? = null
        /**
         * extending Cascadable forces a uuid property */
        @Transient
        override val uuid : UUID = UUID.randomUUID()
	}
}
