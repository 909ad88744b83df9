/*
 * Builds the views for one layer's objects, cameras, paths, fonts and paints only when they are
 * first looked up, caches them in LazyMap instances, and exposes them to scripts through a
 * name-based environment that falls back to the outer context. Path contours are taken from
 * composition assets, flipped in y, offset by (-640, -360) and rectified. For each frame,
 * objectTransforms returns a lazily filled map of world matrices that setupCameraTransforms reads
 * to set the projection and the view.
 */
package demo.view

import demo.model.Demo
import demo.model.Layer
import demo.model.PaintStyle
import filewatcher.watch
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import lib.efcurveOrNull
import org.openrndr.draw.Drawer
import org.openrndr.draw.RenderTarget
import org.openrndr.draw.ShadeStyle
import org.openrndr.draw.loadFont
import org.openrndr.extra.composition.Composition
import org.openrndr.extra.fcurve.MultiFCurve
import org.openrndr.extra.fcurve.double_
import org.openrndr.extra.shapes.rectify.RectifiedContour
import org.openrndr.extra.shapes.rectify.rectified
import org.openrndr.math.Matrix44
import org.openrndr.math.transforms.buildTransform

class LayerView(
    demo: Demo,
    val layer: Layer,
    compositions: AssetLoader<Composition>,
    paintStyles: LazyMap<String, () -> PaintStyle>,
    shadeStyles: LazyMap<PaintStyle, ShadeStyle>,
    context: (String) -> Any?
) : AutoCloseable {

    /**
     * The maps are referenced only inside the returned lambda, so they are read at call time,
     * after construction. "objectsById" and "paths" return functions that throw on an unknown id,
     * and any other name is passed to context.
     */
    val environment: (String) -> Any? by lazy {
        { n ->
            when (n) {
                "objects" -> layer.objects.map { objects[it].environment }
                "objectsById" -> { nn: String ->
                    objectsById[nn]?.let { objects[it].environment }
                        ?: error("no such object $nn")
                }

                "paths" -> { nn: String ->
                    pathsById[nn]?.let { paths[it].environment }
                        ?: error("no such path $nn")
                }

                else -> context(n)
            }
        }
    }


    val objects = LazyMap<Layer.Object, ObjectView> { obj ->
        ObjectView(obj, this@LayerView)
    }

    val cameras = LazyMap<Layer.Camera, CameraView> { camera ->
        CameraView(camera)
    }

    /**
     * Objects without an id are left out of this map, and if two objects share an id, toMap keeps
     * the later one.
     */
    val objectsById = layer.objects.asSequence().filter { it.id != null }.map { it.id!! to it }.toMap()
    val paintsById = layer.paints.asSequence().map { it.key to it.value }.toMap()

    val pathsById = layer.paths.asSequence().map { it.key to it.value }.toMap()

    /**
     * Looks up a shape by name first and takes only its first contour; requireNotNull throws with
     * the asset name if neither the name nor the index lookup finds one.
     */
    private val pathContours = AssetTransformer<Layer.Path, Composition, RectifiedContour>(compositions) { c, path ->
        val node = c.findShape(path.selectPath)?.shape?.shape?.contours?.firstOrNull()
        val index = path.selectPath.toIntOrNull()
        // The index is used only when the name lookup fails, so a selectPath of "2" with no shape
        // named "2" takes the third shape from findShapes.
        val nodeByIndex = if (index != null && node == null) {
            c.findShapes().getOrNull(index)?.shape?.shape?.contours?.firstOrNull()
        } else null
        val node2 = node ?: nodeByIndex
        // flip y and center on (640, 360)
        requireNotNull(node2) {
            "could not get path '${path.selectPath}' ('${index}') from ${path.pathAsset}"
        }.transform(buildTransform { scale(1.0, -1.0, 1.0); translate(-640.0, -360.0) }).rectified()
    }

    /**
     * The path type picks the PathView subclass, and blend-path resolves each compound through the
     * same contour cache; a null compounds list or an unknown type throws.
     */
    val paths = LazyMap<Layer.Path, PathView> { path ->
        when (path.type) {
            "path" -> {
                val pw = pathContours[path]
                PathView.Path(path, pw, this@LayerView)
            }

            "fft-path" -> {
                val pw = pathContours[path]
                PathView.FftPath(path, pw, this@LayerView)
            }

            "blend-path" -> {
                val pws = checkNotNull(path.compounds) {
                    "compounds is null"
                }.map { pathContours[it] }
                PathView.BlendPath(path, pws, this@LayerView)
            }

            else -> error("unknown path type '${path.type}'")
        }
    }

    val fonts = LazyMap<Layer.Font, FontView> { key ->
        val path = File(demo.assetPath, key.name).path
        val size = key.size
        val contentScale = key.contentScale
        // If the key gives no content scale, the one used is that of the render target active when
        // this font is first requested.
        FontView(loadFont(path, size, contentScale = contentScale ?: RenderTarget.active.contentScale))
    }

    /**
     * The key pairs a paint with its parameter map, so the same paint used with different
     * parameters gets a separate PaintView.
     */
    val paints = LazyMap<Pair<Layer.Paint, Map<String, Double>>, PaintView> { key ->
        val paintStyleWatcher = paintStyles.get(checkNotNull(key.first.paintStyle) {
            "no paint-style defined for paint"
        })
        // When the paint style source changes, the cached PaintView for this exact paint and
        // parameter map is closed and dropped, so the next lookup rebuilds it with the fresh style.
        watch(paintStyleWatcher) {
            this@LazyMap.values.remove(key)?.close()
        }
        // The paint style entry is a factory, and calling it yields the current PaintStyle, whose
        // ShadeStyle is itself cached per PaintStyle.
        val paintStyle = paintStyles[checkNotNull(key.first.paintStyle) {
            "no paint-style defined for paint"
        }]()
        val shadeStyle = shadeStyles[paintStyle]
        PaintView(shadeStyle, paintStyle, key.first, key.second, this@LayerView)
    }

    /**
     * Each curve string is parsed with efcurveOrNull, and a parse failure is logged instead of
     * being thrown.
     */
    class Animation(fcurves: Map<String, String>) : MultiFCurve(fcurves.mapValues { (_, value) ->
        efcurveOrNull(value) { t ->
            logger.error { t.message }
        }
    }) {
        val timeSampler = double_("time", 0.0).sampler()
        private var currentTime = 0.0

        operator fun invoke(time: Double) {
            currentTime = time
        }

        // If a "time" curve exists, the stored time is remapped through it; otherwise it passes
        // unchanged, so invoke(2.0) gives 2.0.
        val time: Double
            get() = if (compounds.containsKey("time")) {
                timeSampler(currentTime)
            } else {
                currentTime
            }
    }

    val animation by lazy { Animation(layer.fcurves) }

    fun setupCameraTransforms(
        drawer: Drawer,
        renderTime: Double,
        transforms: LazyMap<Layer.Object, Matrix44>
    ) {
        val aspectRatio = RenderTarget.active.let { it.width.toDouble() / it.height }
        val cameraObjects = layer.objects.filter {
            it.type == Layer.Object.ObjectType.CAMERA
        }
        // The interval is half-open: a camera starting at 3.0 with effective duration 2.0 is
        // active for 3.0 ≤ t < 5.0, but not at 5.0.
        val activeCameras =
            cameraObjects.filter { renderTime in it.time!!..<(it.time + objects[it].effectiveDuration) }

        // When active cameras overlap, the one with the latest start time wins.
        val cameraObject = activeCameras.maxByOrNull {
            it.time!!
        }

        if (cameraObject == null) {
            val camera = layer.camera
            val ca = cameras[layer.camera]
            // The layer camera's animation is sampled at a time relative to the camera's own start
            // time.
            ca.animation(renderTime - camera.time)
            if (layer.camera.type == Layer.Camera.CameraType.ORTHO) {
                // The view is magnitude tall and magnitude × aspect wide, centred on zero;
                // magnitude 10 at aspect 1.6 gives x from -8 to 8 and y from -5 to 5.
                drawer.ortho(
                    -ca.animation.magnitude * aspectRatio / 2.0, ca.animation.magnitude * aspectRatio / 2.0,
                    -ca.animation.magnitude / 2.0, ca.animation.magnitude / 2.0,
                    ca.animation.orthoNear, ca.animation.orthoFar
                )
            } else if (layer.camera.type == Layer.Camera.CameraType.PERSPECTIVE) {
                drawer.perspective(ca.animation.fov, aspectRatio, ca.animation.perspectiveNear, ca.animation.perspectiveFar)
            }
            // This multiplies into the current view, so it composes with it rather than replacing
            // it.
            drawer.view *= ca.animation.transform
        } else {
            val camera = objects[cameraObject]
            val objectTime = renderTime - cameraObject.time!!
            when (val cameraType = cameraObject.cameraType) {
                Layer.Camera.CameraType.ORTHO -> {
                    val magnitude = camera.objectFunctions.magnitude(objectTime)
                    drawer.ortho(
                        -magnitude * aspectRatio / 2.0, magnitude * aspectRatio / 2.0,
                        -magnitude / 2.0, magnitude / 2.0,
                        camera.objectFunctions.orthoNear(objectTime), camera.objectFunctions.orthoFar(objectTime)
                    )
                }
                Layer.Camera.CameraType.PERSPECTIVE -> {
                    val fov = camera.objectFunctions.fov(objectTime)
                    val near = camera.objectFunctions.perspectiveNear(objectTime)
                    val far = camera.objectFunctions.perspectiveFar(objectTime)
                    drawer.perspective(fov, aspectRatio, near, far)
                }
                else -> error("$cameraType not supported")
            }
            // The camera object's world matrix, including any parent chain, becomes its view
            // transform.
            val transform = transforms[cameraObject]
            drawer.view *= transform
        }
    }

    /**
     * Each matrix is the parent's world matrix times the object's local transform, found
     * recursively through the same map; objects without a time are sampled as if they started at
     * 0.
     */
    fun objectTransforms(renderTime: Double): LazyMap<Layer.Object, Matrix44> {
        return LazyMap { obj ->
            val pt = obj.parentId?.let {
                this[objectsById[it] ?: error("no object named $it")]
            } ?: Matrix44.IDENTITY
            val objectTime = renderTime - (obj.time ?: 0.0)
            pt * objects[obj].objectFunctions.transform(objectTime)
        }
    }

    /**
     * Closes every object view and paint view created so far.
     */
    override fun close() {
        objects.values.forEach { (_, objectView) ->
            objectView.close()
        }
        paints.values.forEach { (_, paintView) ->
            paintView.close()
        }
    }

}

/**
 * Used by Animation to report fcurve parse errors.
 */
private val logger = KotlinLogging.logger {}
