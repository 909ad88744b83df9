/*
 * Models a layer that is deserialized with kotlinx.serialization: timing, named f-curves, paths,
 * fonts and a list of objects, each with nested settings. Before use, objects are expanded by two
 * steps. resolveId fills placeholders in their ids from constants. flattenSelector turns an object
 * with a selector into one copy per selected frame. Each copy gets evaluated fields and index
 * constants.
 */
package demo.model

import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.openrndr.extra.expressions.typed.evaluateTypedExpression

@Serializable
data class Layer(
    val id: String? = null,
    val time: Double = 0.0,
    val duration: Double = 0.0,
    val fcurves: Map<String, String> = emptyMap(),
    val paths: Map<String, Path> = emptyMap(),
    val fonts: Map<String, Font> = emptyMap(),
    val objects: List<Object> = emptyList()
) {
    /**
     * Set to a fresh random value whenever an instance is constructed and never serialized, so a
     * deserialized layer never carries an earlier uuid.
     */
    @Suppress("unused")
    @Transient
    val uuid: UUID = UUID.randomUUID()

    enum class Pose {
        @SerialName("free")
        FREE,

        @SerialName("limited")
        LIMITED,

        @SerialName("stationary")
        STATIONARY,
    }

    enum class Position {
        @SerialName("absolute")
        ABSOLUTE,

        @SerialName("on-path")
        ON_PATH,
    }

    /**
     * The constructor is internal, so objects outside this module come from deserialization or
     * copy. Every copy runs the constructor again and gets its own uuid.
     */
    @Serializable
    data class Object internal constructor(
        val selector: Selector? = null,
        @SerialName("camera-type")
        val cameraType: Camera.CameraType? = null,


        val id: String? = null,
        @SerialName("parent-id")
        val parentId: String? = null,
        val prototype: String = "",
        val time: Double? = null,
        val times: List<Double>? = null,
        val duration: Double? = null,
        val durations: List<Double>? = null,
        val speed: Double? = null,
        val type: ObjectType? = null,
        val position: Position? = null,
        val pose: Pose? = null,
        val target: String? = null,
        val assets: List<String>? = null,
        val fcurves: Map<String, String> = emptyMap(),
        val repetitions: Repetitions = Repetitions(),
        val attributes: Attributes = Attributes(),
        val data: Map<String, String> = emptyMap(),
        val functions: Map<String, String> = emptyMap(),
        val constants: Map<String, Double> = emptyMap(),
        @SerialName("list-constants")
        val listConstants: Map<String, List<Double>> = emptyMap(),
        val paint: String? = null,
        @SerialName("paint-overrides")
        val paintOverrides: Paint? = null,
        val instances: Instances? = null,


        val texts: List<String>? = null,
        @SerialName("text-align")
        val textAlign: TextAlign? = null,
        val fonts: List<String>? = null,
        val paths: List<String>? = null,

        @SerialName("image-width")
        val imageWidth: Double? = null,
        @SerialName("image-height")
        val imageHeight: Double? = null,


        @Transient
        val frame: Any? = null
    ) : Cascadable<Object> {

        @Suppress("unused")
        @Transient
        val uuid: UUID = UUID.randomUUID()

        // Not serialized; reading it before it is assigned throws
        // UninitializedPropertyAccessException.
        @Transient
        lateinit var layer: Layer

        companion object {
            /**
             * One shared all-defaults instance; every read of default returns this same object.
             */
            private val default_ = Object()
            val default get() = default_
        }

        // The hash comes only from uuid, so an object and its copy hash differently even when all
        // their fields match.
        override fun hashCode(): Int {
            return uuid.hashCode()
        }

        enum class TextAlign {
            @SerialName("left")
            LEFT,

            @SerialName("center")
            CENTER,

            @SerialName("right")
            RIGHT
        }


        // Each {name} in id or parentId is replaced with constants["value-name"]. For example,
        // "box-{i}" with value-i = 3.0 becomes "box-3.0". A missing key yields the text "null".
        fun resolveId(): Object {
            val expression = "\\{([^{}]+)\\}".toRegex()
            val newId = id?.replace(expression) {
                constants["value-${it.groupValues[1]}"].toString()
            }
            val newParentId = parentId?.replace(expression) {
                constants["value-${it.groupValues[1]}"].toString()
            }

            // When neither string changed, the same instance is returned, which keeps its uuid and
            // its layer.
            return if (newId == id && parentId == newParentId) this
            else this.copy(id = newId, parentId = newParentId)
        }

        // Without a selector the result is just this object. Otherwise selector.from must evaluate
        // to a list, and each element becomes one copy with the selector cleared.
        fun flattenSelector(selectorContext: (String) -> Any?): List<Object> {
            return selector?.let {
                val list = evaluateTypedExpression(it.from, selectorContext)
                require(list is List<*>) { "'$list' is not a list" }

                list.mapIndexed { i, frame ->
                    val frameContext: (String) -> Any? = { name ->
                        when {
                            // "f" yields the current frame itself; other names fall back to the
                            // caller's selectorContext.
                            name == "f" -> frame as Any
                            // "f.key" reads key from the frame as a map; the frame must be
                            // non-null, and a missing or null value raises an error.
                            name.startsWith("f.") -> {
                                require(frame != null) { "cannot get 'f.' parameter from a null frame" }
                                @Suppress("UNCHECKED_CAST")
                                (frame as Map<String, Any>)[name.removePrefix("f.")]
                                    ?: error("missing name '${name.removePrefix("f.")}' from frame")
                            }
                            else -> selectorContext(name)
                        }
                    }

                    // Selector id, parentId, duration and type are evaluated per frame; a null
                    // result keeps this object's own value.
                    val id2 = it.id?.let { expr -> evaluateTypedExpression(expr, frameContext) as String? }
                    val parent2 = it.parentId?.let { expr -> evaluateTypedExpression(expr, frameContext) as String? }
                    // time is required, and its result also becomes constant "t". The copy adds
                    // "ti" (index) and "tn" (count), plus "tt" = i / (n - 1). With five frames, i
                    // = 2 gives tt = 0.5; with one frame it is 0/0, NaN.
                    val time2 = evaluateTypedExpression(it.time, frameContext) as Double
                    val duration2 = it.duration?.let { expr -> evaluateTypedExpression(expr, frameContext) as Double? }
                    val type2 = it.type?.let { expr ->
                        evaluateTypedExpression(expr, frameContext).let { name -> ObjectType.fromSerialName(name as String) }
                    }
                    // Evaluated f-curves are added over this object's own, replacing entries with
                    // the same key.
                    val fcurves2 = it.fcurves.mapValues { (_, expr) -> evaluateTypedExpression(expr, frameContext) as String }

                    // Return a copy using the instance directly (not the outer lambda parameter)
                    this.copy(
                        selector = null,
                        id = id2 ?: this.id,
                        parentId = parent2 ?: this.parentId,
                        time = time2,
                        duration = duration2 ?: this.duration,
                        type = type2 ?: this.type,
                        fcurves = this.fcurves + fcurves2,
                        constants = constants + mapOf(
                            "ti" to i.toDouble(),
                            "tn" to list.size.toDouble(),
                            "tt" to i / (list.size - 1.0),
                            "t" to time2,
                        ),
                        // attach the selected frame value to the resulting object
                        frame = frame
                    )
                }
            } ?: listOf(this)
        }
    }
}
