package demo.view

import demo.model.Layer
import io.github.oshai.kotlinlogging.KotlinLogging
import lib.efcurveOrNull
import org.openrndr.color.ColorRGBa
import org.openrndr.extra.fcurve.FCurve
import org.openrndr.extra.fcurve.MultiFCurve
import org.openrndr.extra.fcurve.double_
import org.openrndr.extra.fcurve.int_
import org.openrndr.extra.fcurve.rgba
import org.openrndr.extra.fcurve.vector2
import org.openrndr.extra.fcurve.vector3
import org.openrndr.math.Matrix44
import org.openrndr.math.Vector2
import org.openrndr.math.Vector3
import org.openrndr.math.transforms.buildTransform

/**
 * Logs the curves that fail to parse.
 */
private val logger = KotlinLogging.logger {}

/**
 * Translates, then rotates about z, y and x, then scales, in the order CameraView and PathView use.
 */
private fun objectTransform(position: Vector3, rotation: Vector3, scale: Double) = buildTransform {
    translate(position)
    rotate(Vector3.UNIT_Z, rotation.z)
    rotate(Vector3.UNIT_Y, rotation.y)
    rotate(Vector3.UNIT_X, rotation.x)
    scale(scale)
}

/**
 * The view of one layer object: its curves (parsed with the object's constants), the functions
 * of its `functions` expressions, and what it resolves to at a given time.
 */
class ObjectView(val obj: Layer.Object, val layerView: LayerView) : AutoCloseable {

    /**
     * The selected frame, the object's constants, list constants and data first, then the layer's
     * names.
     */
    val environment: (String) -> Any? by lazy {
        { n: String ->
            when (n) {
                "f" -> obj.frame
                "time" -> obj.time
                "duration" -> effectiveDuration
                "position" -> { t: Double -> objectFunctions.position(t) }
                else -> obj.constants[n] ?: obj.listConstants[n] ?: obj.data[n] ?: layerView.environment(n)
            }
        }
    }

    // curves that fail to parse are logged and left out
    val fcurves: Map<String, FCurve> = obj.fcurves.mapNotNull { (key, value) ->
        efcurveOrNull(value, obj.constants, obj.listConstants) { t ->
            logger.error { "object ${obj.id} $key: ${t.message}" }
        }?.let { key to it }
    }.toMap()

    /**
     * Curves run at the object's speed (set by repetitions), 2.0 plays them twice as fast.
     */
    val speed = obj.speed ?: 1.0

    val animation = Animation(fcurves, speed)

    /**
     * The object's duration, else the length of its longest curve at its speed.
     */
    val effectiveDuration: Double = obj.duration ?: ((fcurves.values.maxOfOrNull { it.duration } ?: 0.0) / speed)

    /**
     * The paint the object names, with its overrides over it, keyed with the object's constants.
     */
    val effectivePaint: Pair<Layer.Paint, Map<String, Double>>? = obj.paint?.let { name ->
        val paint = layerView.layer.paints[name] ?: error("no paint '$name' in layer ${layerView.layer.sourceFile}")
        (obj.paintOverrides?.let { it over paint } ?: paint) to obj.constants
    }

    val instanceCount: Int = obj.instances?.count ?: 1

    val objectFunctions by lazy { ObjectFunctions() }

    /**
     * Every expression of `functions`, for the object types that read their own names (circles:
     * `positions`, `radii`).
     */
    val customFunctions: Map<String, (Double) -> Any?> by lazy {
        obj.functions.mapValues { it.value.compile1<Double, Any?>(null, environment) }
    }

    // these take the layer's time
    fun effectiveAsset(time: Double) = obj.assets?.let { it.getOrNull(objectFunctions.assetIndex(time - obj.time!!).toInt().coerceIn(0, it.size - 1)) }
    fun effectiveFont(time: Double) = obj.fonts?.getOrNull(objectFunctions.fontIndex(time - obj.time!!).toInt())
    fun effectiveText(time: Double) = obj.texts?.getOrNull(animation.textIndexSampler(time - obj.time!!).toInt())

    override fun close() {
    }

    class Animation(fcurves: Map<String, FCurve>, val speed: Double) : MultiFCurve(fcurves) {
        private fun <T> timed(sampler: (Double) -> T): (Double) -> T = { t -> sampler(t * speed) }

        val positionSampler = timed(vector3("x", "y", "z", Vector3.ZERO).sampler())
        val rotationSampler = timed(vector3("rx", "ry", "rz", Vector3.ZERO).sampler())
        val scaleSampler = timed(double_("scale", 1.0).sampler())
        val fill = color("fill", ColorRGBa.WHITE)
        val stroke = color("stroke", ColorRGBa.BLACK)
        val textIndexSampler = timed(int_("text-index", 0).sampler())
        private val paintTimeSampler = timed(double_("paint-time", 0.0).sampler())

        fun double(key: String, default: Double) = timed(double_(key, default).sampler())
        fun vec2(x: String, y: String, default: Vector2) = timed(vector2(x, y, default).sampler())
        fun color(key: String, default: ColorRGBa) = timed(rgba("$key-r", "$key-g", "$key-b", "$key-a", default).sampler())

        // without a "paint-time" curve the paint runs on the object's time
        fun paintTime(t: Double) = if (compounds.containsKey("paint-time")) paintTimeSampler(t) else t

        fun transform(t: Double) = objectTransform(positionSampler(t), rotationSampler(t), scaleSampler(t))
    }

    /**
     * Each function is the object's expression of that name when it has one, else the curve
     * sampler of the same name with its default.
     */
    inner class ObjectFunctions {
        private fun <T> function(name: String, sampler: (Double) -> T): (Double) -> T =
            obj.functions[name]?.compile1(sampler(0.0), environment) ?: sampler

        private fun double(name: String, default: Double) = function(name, animation.double(name, default))

        val position = function("position", animation.positionSampler)
        val rotation = function("rotation", animation.rotationSampler)
        val scale = double("scale", 1.0)
        val transform: (Double) -> Matrix44 = function("transform") { t -> objectTransform(position(t), rotation(t), scale(t)) }
        val zIndex = double("z-index", 0.0).let { f -> { t: Double -> f(t).toInt() } }

        val fill = function("fill", animation.fill)
        val stroke = function("stroke", animation.stroke)
        val strokeWeight = double("stroke-weight", 1.0)
        val c0 = double("c0", 0.0)
        val c1 = double("c1", 1.0)
        val distanceThreshold = double("distance-threshold", 0.0)

        val assetIndex = double("asset-index", 0.0)
        val fontIndex = double("font-index", 0.0)
        val pathIndex = double("path-index", 0.0)
        val paintTime = function("paint-time", animation::paintTime)

        val imageTint = function("image-tint", animation.color("image-tint", ColorRGBa.WHITE))
        val imageLeft = double("image-left", 0.0)
        val imageTop = double("image-top", 0.0)
        val imageRight = double("image-right", 1.0)
        val imageBottom = double("image-bottom", 1.0)
        val anchor = function("anchor", animation.vec2("anchor-x", "anchor-y", Vector2(0.5, 0.5)))
        val textBox = function("text-box", animation.vec2("text-box-width", "text-box-height", Vector2(1280.0, 720.0)))

        val pathPosition = double("path-position", 0.0)
        val pathScale = double("path-scale", 1.0)
        val pathLookAhead = double("path-look-ahead", 0.01)
        val poseLimit = double("pose-limit", 45.0)
        val poseLimitSmoothing = double("pose-limit-smoothing", 10.0)

        val cutOffset0 = double("cut-offset-0", 0.0)
        val cutOffset1 = double("cut-offset-1", 0.0)
        val cutOffsetBlend = double("cut-offset-blend", 0.0)

        // camera objects, with CameraView's defaults
        val fov = double("fov", 45.0)
        val magnitude = double("magnitude", 360.0 * 2.0)
        val orthoNear = double("ortho-near", 1000.0)
        val orthoFar = double("ortho-far", -1000.0)
        val perspectiveNear = double("perspective-near", 0.1)
        val perspectiveFar = double("perspective-far", 1000.0)
    }
}
