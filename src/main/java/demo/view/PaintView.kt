/*
 * Sets up and feeds one layer paint's shader inputs and parameters. On construction, each fcurve
 * source in the layer paint is parsed into a MultiFCurve. Samplers are then built from it for
 * every style parameter and for an "-index" curve per style input. `functions` resolves a
 * parameter name to a compiled layer function and falls back to its sampler. Each `apply` call
 * sets the drawer's depth state, binds one texture per input chosen by its sampled index, and
 * passes every parameter's value at `time` to the shade style.
 */
package demo.view

import demo.model.Layer
import demo.model.PaintStyle
import io.github.oshai.kotlinlogging.KotlinLogging
import lib.efcurveOrNull
import org.openrndr.draw.ColorBuffer
import org.openrndr.draw.DepthTestPass
import org.openrndr.draw.Drawer
import org.openrndr.draw.ShadeStyle
import org.openrndr.extra.fcurve.MultiFCurve
import org.openrndr.extra.fcurve.double_
import org.openrndr.extra.fcurve.int_
import org.openrndr.extra.fcurve.vector2
import org.openrndr.extra.fcurve.vector3
import org.openrndr.extra.fcurve.vector4
import org.openrndr.math.Vector2
import org.openrndr.math.Vector3
import org.openrndr.math.Vector4

private val logger = KotlinLogging.logger {}

class PaintView(

    val shadeStyle: ShadeStyle,
    val paintStyle: PaintStyle,
    val layerPaint: Layer.Paint,
    val constants: Map<String, Double>,

        // -- dependencies
    val layerView: LayerView

) : AutoCloseable {

    override fun close() {
    }


    /**
     * Each lookup is forwarded to the layer view's environment at call time, and compiled layer
     * functions receive this lambda as their environment.
     */
    val environment: (String)->Any? by lazy {
        { name: String -> layerView.environment.invoke(name) }
    }

    /**
     * Each fcurve source is parsed against `constants`, and the failure callback only logs an
     * error.
     */
    val mf = MultiFCurve(
            layerPaint.fcurves.mapValues { (key, value) ->
                efcurveOrNull(value, constants) {
                    logger.error { "krka"}
                }
            }
    )

    // compiled layer functions first, parameter samplers as fallback
    val functions = LazyMap<String, Any> { name ->
        layerPaint.functions[name]?.let { it.compile1<Double, Any>(Double.NaN, environment) }
                ?: samplers[name] ?: throw IllegalStateException("no such function $name")
    }

    // samplers for parameters and input indices
    val samplers = (paintStyle.parameters.map {
        // The sampler kind follows the declared type: "int" and "float" share a double sampler,
        // and vecN reads N keys and up to N defaults, with missing defaults becoming 0.0. For
        // example, a "vec3" with defaults [1.0] falls back to Vector3(1.0, 0.0, 0.0). A vecN needs
        // at least N keys, or indexing throws.
        it.key to when (it.value.type) {
            "int", "float" -> mf.double_(it.value.keys[0], it.value.defaults.getOrElse(0) { 0.0 }).sampler()
            "vec2" -> mf.vector2(
                it.value.keys[0],
                it.value.keys[1],
                Vector2(
                    it.value.defaults.getOrElse(0) { 0.0 },
                    it.value.defaults.getOrElse(1) { 0.0 },
                )).sampler()
            "vec3" -> mf.vector3(
                it.value.keys[0],
                it.value.keys[1],
                it.value.keys[2],
                Vector3(
                    it.value.defaults.getOrElse(0) { 0.0 },
                    it.value.defaults.getOrElse(1) { 0.0 },
                    it.value.defaults.getOrElse(2) { 0.0 },
                )).sampler()
            "vec4" -> mf.vector4(
                it.value.keys[0],
                it.value.keys[1],
                it.value.keys[2],
                it.value.keys[3],
                Vector4(
                    it.value.defaults.getOrElse(0) { 0.0 },
                    it.value.defaults.getOrElse(1) { 0.0 },
                    it.value.defaults.getOrElse(2) { 0.0 },
                    it.value.defaults.getOrElse(3) { 0.0 },
                )).sampler()
            else -> throw IllegalStateException("unsupported parameter type '${it.value.type}'")
        }
    } + paintStyle.inputs.map {
        "${it.key}-index" to mf.int_("${it.key}-index", 0).sampler()
    }).toMap()


    fun apply(drawer: Drawer, targetManager: TargetManager, imageAssets: AssetLoader<ColorBuffer>, time: Double) {
        // A null depthWrite disables depth writes, and only a depthTest of exactly true enables
        // the LESS_OR_EQUAL test.
        drawer.drawStyle.depthWrite = layerPaint.depthWrite ?: false
        drawer.drawStyle.depthTestPass = if (layerPaint.depthTest == true) DepthTestPass.LESS_OR_EQUAL else DepthTestPass.ALWAYS

        paintStyle.inputs.forEach { (name, input) ->
            val inputList = layerPaint.inputs[name]
            // A "-index" sampler exists for every style input, since `samplers` adds one per entry
            // of paintStyle.inputs.
            val sampler = checkNotNull(samplers["$name-index"])
            val index = (sampler(time) as Number).toInt()
            // A missing input list or an out-of-range index falls back to the input's default; for
            // example, index 3 on a two-item list uses the default.
            val item = (inputList?.getOrNull(index) ?: input.default)

            // names starting with '@' refer to render targets
            val cb = if (item.startsWith("@")) {
                // For example, "@blur" selects renderTargets["blur"] and binds its first color
                // buffer.
                targetManager.renderTargets[item.drop(1)].colorBuffer(0)
            } else imageAssets[item]

            // Filtering and wrap modes are set on the buffer object itself, so they stay on it
            // after this call.
            cb.filter(input.minFilter.minFilter(), input.magFilter.magFilter())
            cb.wrapU = input.wrapU.wrapMode()
            cb.wrapV = input.wrapV.wrapMode()
            shadeStyle.parameter(name, cb)
        }

        // Each cast assumes that functions[key] returns the type named by value.type. For "int",
        // toInt truncates, so 2.7 becomes 2.
        paintStyle.parameters.forEach { (key, value) ->
            when (value.type) {
                // int from fcurve float
                "int" -> shadeStyle.parameter(key, (functions[key] as (Double) -> Double)(time).toInt())
                "vec2" -> shadeStyle.parameter(key, (functions[key] as (Double) -> Vector2)(time))
                "vec3" -> shadeStyle.parameter(key, (functions[key] as (Double) -> Vector3)(time))
                "vec4" -> shadeStyle.parameter(key, (functions[key] as (Double) -> Vector4)(time))
                "float" -> shadeStyle.parameter(key, (functions[key] as (Double) -> Double)(time))
                else -> throw IllegalStateException("unsupported type")
            }
        }
    }

}
