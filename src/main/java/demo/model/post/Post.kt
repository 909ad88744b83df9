/*
 * Describes a post-processing setup that is decoded from a HOCON file into serializable data
 * classes: named pipeline definitions holding effects and objects, a list of pipeline names, and
 * fcurves. The companion loads the file. Then resolve expands each pipeline's objects using a
 * caller-supplied lookup from names to values. An object with a selector becomes one object per
 * element its expression yields, and any other object becomes one object per entry of its times
 * list.
 */
package demo.model.post

import com.typesafe.config.ConfigFactory
import demo.model.Layer
import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.hocon.Hocon
import kotlinx.serialization.hocon.decodeFromConfig
import org.openrndr.extra.expressions.typed.evaluateTypedExpression

/**
 * Every field except pipelines has a default, so pipelines must be present in the config.
 */
@Serializable
data class Post(
    @SerialName("pipeline-definitions")
    val pipelineDefinitions: Map<String, Pipeline> = mapOf(),
    val pipelines: List<String>,
    val fcurves: Map<String, String> = mapOf(),
) {
    /**
     * Returns a copy in which each pipeline definition is resolved; pipelines and fcurves are kept
     * unchanged.
     */
    fun resolve(selectorContext: (String) -> Any?): Post = copy(
        pipelineDefinitions = pipelineDefinitions.mapValues { (_, pipeline) ->
            pipeline.resolve(selectorContext)
        }
    )

    companion object {
        // Existence is checked first so that a missing file is reported with its absolute path.
        fun loadFromHocon(file: File): Post = if (file.exists()) {
            Hocon.decodeFromConfig(ConfigFactory.parseFile(file))
        } else throw IllegalArgumentException("'${file.absolutePath}' does not exist")
    }

    @Serializable
    data class Pipeline(
        val effects: List<Effect> = listOf(),
        val objects: List<Object> = listOf(),
    ) {
        /**
         * Objects keep their order, and each one is replaced in place by the list it expands into.
         */
        fun resolve(selectorContext: (String) -> Any?): Pipeline = copy(
            objects = objects.flatMap { obj ->
                if (obj.selector != null) {
                    obj.flattenSelector(selectorContext)
                } else {
                    obj.flattenTimes()
                }
            }
        )

        @Serializable
        data class Effect(
            val id: String? = null,
            val effect: String,
            val functions: Map<String, String> = mapOf(),
            val fcurves: Map<String, String> = mapOf(),
            val inputs: List<String> = listOf(),
            val outputs: List<String> = listOf(),
        )

        /**
         * Frame is not serialized; only selector expansion sets it.
         */
        @Serializable
        data class Object(
            val selector: Selector? = null,
            val effect: String,
            val id: String? = null,
            val parentId: String? = null,
            val time: Double? = null,
            val times: List<Double>? = null,
            val duration: Double? = null,
            val durations: List<Double>? = null,
            val functions: Map<String, String> = mapOf(),
            val fcurves: Map<String, String> = mapOf(),
            val constants: Map<String, Double> = mapOf(),
            @Transient val frame: Any? = null,
        ) {
            // Example: times [0.0, 2.0] with durations [1.0] gives two copies. The first has time
            // 0.0 and duration 1.0. The second has time 2.0 and, lacking durations index 1, takes
            // duration, or 0.0 if that is null.
            fun flattenTimes(): List<Object> = if (!times.isNullOrEmpty()) {
                times.mapIndexed { ti, time ->
                    copy(
                        time = time,
                        duration = durations?.getOrNull(ti) ?: duration ?: 0.0,
                    )
                }
            } else {
                listOf(this)
            }

            fun flattenSelector(selectorContext: (String) -> Any?): List<Object> {
                return if (selector != null) {
                    // The from expression is evaluated against the outer context, and each element
                    // of its result becomes the frame of one output object.
                    val frames = selector.from.evaluateTypedExpression(selectorContext) as List<(String) -> Any?>
                    require(frames is List<*>) { "'$frames' is not a list" }
                    // Inside each frame's context the name "frame" resolves to the current
                    // element, and every other name goes to the outer context.
                    return frames.mapIndexed { i, frame ->
                        val frameContext: (String) -> Any? = { name ->
                            if (name == "frame") frame else selectorContext(name)
                        }
                        // An optional selector expression overrides the object's own value only
                        // when present; time, however, is always evaluated from the selector.
                        val id = selector.id?.evaluateTypedExpression(frameContext) as String? ?: id
                        val parentId = selector.parentId?.evaluateTypedExpression(frameContext) as String? ?: parentId
                        val time = selector.time.evaluateTypedExpression(frameContext) as Double
                        val duration = selector.duration?.evaluateTypedExpression(frameContext) as Double? ?: duration
                        val effect = selector.effect
                            ?.let { expression ->
                                expression.evaluateTypedExpression(frameContext) as String
                            } ?: effect
                        // These evaluated fcurves are added over the object's own fcurves, so they
                        // win on equal keys.
                        val fcurves = selector.fcurves.mapValues { (_, expression) ->
                            expression.evaluateTypedExpression(frameContext) as String
                        }
                        // The selector is cleared in the copy, and constants are replaced rather
                        // than merged. Example: the third of five frames gets ti 2.0 and tn 5.0.
                        copy(
                            selector = null,
                            effect = effect,
                            id = id,
                            parentId = parentId,
                            time = time,
                            duration = duration,
                            fcurves = this.fcurves + fcurves,
                            constants = mapOf("ti" to i.toDouble(), "tn" to frames.size.toDouble()),
                            frame = frame,
                        )
                    }
                } else {
                    listOf(this)
                }
            }

            // Each string here is an expression evaluated per frame, and from and time are
            // required.
            @Serializable
            data class Selector(
                val from: String,
                val id: String? = null,
                val parentId: String? = null,
                val effect: String? = null,
                val time: String,
                val duration: String? = null,
                val fcurves: Map<String, String> = mapOf(),
            )
        }
    }
}
