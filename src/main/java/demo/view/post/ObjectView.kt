/*
 * Turns one pipeline object's named functions into time-to-value functions, using compiled
 * expressions from obj.functions or samplers built from obj.fcurves. Function entries are resolved
 * lazily, except that every declared function is resolved as soon as the view is built.
 */
package demo.view.post

import demo.model.post.Post
import demo.view.LazyMap
import demo.view.compile1
import io.github.oshai.kotlinlogging.KotlinLogging
import org.openrndr.extra.fcurve.efcurve
import org.openrndr.extra.fcurve.fcurve

private val logger = KotlinLogging.logger { }

internal class ObjectView(obj: Post.Pipeline.Object, context: (s: String) -> Any?) {

    val environment: (name: String) -> Any? by lazy {
        {
            context(it)
        }
    }
    /**
     * An unknown name is logged and maps to null rather than throwing.
     */
    val functions: LazyMap<String, ((Double) -> Any)?> =
        LazyMap<String, ((Double) -> Any)?> { functionName ->
            obj.functions[functionName]?.let { it.compile1<Double, Any>(Double.NaN, environment) }
                ?: samplers[functionName]
                ?: run {
                    logger.error { "no such function $functionName" }
                    null
                }
        }.apply {
            // resolve every declared function up front
            for (entry in obj.functions.entries) {
                get(entry.key)
            }
        }

    val fcurves = obj.fcurves.mapValues {
        fcurve(efcurve(it.value))
    }
    /**
     * Each curve text goes through efcurve, then fcurve, and its sampler becomes the fallback for
     * a function of the same name.
     */
    val samplers = fcurves.mapValues { it.value.sampler() }
}
