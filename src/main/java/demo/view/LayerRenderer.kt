/*
 * Renders every enabled layer whose time window covers the current render time, drawing each of
 * its visible objects into a named render target. Layer configurations come from watched .conf
 * files, and a change to any of them makes the demo controller jump to its cue point. Images,
 * subtitles, meshes and SVG compositions are fetched by asset name through AssetLoader instances,
 * while a LayerView per layer supplies animation, paths, paints, fonts and object transforms.
 * Within a layer, objects are sorted by z-index, grouped by target and drawn in the target order
 * TargetManager gives. Layers with a non-normal blend mode draw into a separate multisampled
 * target whose result is multiplied back into the layer's target.
 */
package demo.view

import demo.model.Demo
import demo.model.Layer
import demo.model.PaintStyle
import filewatcher.watch
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import kotlin.math.atan2
import kotlin.math.sign
import lib.poseParts
import lib.readSRT
import lib.smoothLimitRotation
import lib.splitCompounds
import org.openrndr.Program
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.BufferMultisample
import org.openrndr.draw.DrawPrimitive
import org.openrndr.draw.RenderTarget
import org.openrndr.draw.ShadeStyle
import org.openrndr.draw.VertexBuffer
import org.openrndr.draw.WrapMode
import org.openrndr.draw.colorBuffer
import org.openrndr.draw.isolated
import org.openrndr.draw.loadImage
import org.openrndr.draw.renderTarget
import org.openrndr.draw.shadeStyle
import org.openrndr.draw.tint
import org.openrndr.draw.vertexBuffer
import org.openrndr.draw.vertexFormat
import org.openrndr.extra.composition.ShapeNode
import org.openrndr.extra.composition.drawComposition
import org.openrndr.extra.fx.blend.Multiply
import org.openrndr.extra.objloader.MeshData
import org.openrndr.extra.objloader.loadOBJMeshData
import org.openrndr.extra.objloader.toVertexBuffer
import org.openrndr.extra.objloader.wireframe
import org.openrndr.extra.shapes.path3d.toPath3D
import org.openrndr.extra.shapes.rectify.RectifiedContour
import org.openrndr.extra.shapes.rectify.RectifiedPath3D
import org.openrndr.extra.shapes.rectify.rectified
import org.openrndr.extra.svg.loadSVG
import org.openrndr.extra.textwriter.Cursor
import org.openrndr.extra.textwriter.TextWriter
import org.openrndr.math.Matrix44
import org.openrndr.math.Vector2
import org.openrndr.math.asDegrees
import org.openrndr.math.transforms.buildTransform
import org.openrndr.shape.Path3D
import org.openrndr.shape.Rectangle
import org.openrndr.shape.Shape
import org.openrndr.shape.ShapeContour
import org.openrndr.shape.ShapeTopology
import unnamed.CFontImageMapDrawer

/**
 * Traverses a layer hierarchy and renders all views
 */
class LayerRenderer(val program: Program, val demo: Demo, val targetManager: TargetManager, val demoController: DemoController, val selectorContext: (String) -> Any) {



    // resolves "layers" to a function that looks up the environment of a layer by its id
    val environment: ((String) -> Any?) by lazy {
        {
            // Only the key "layers" resolves to anything. It yields a lookup from layer id to the
            // environment of that layer's view, and every other key gives null.
            if (it == "layers") {
                // The lookup re-invokes every watcher on each call, so it matches ids against the
                // current configuration rather than one captured earlier.
                val fn: (String) -> Any? = { nn ->
                    val layerWatcher =
                        layerWatchers.firstOrNull {
                            // The first watcher whose layer has this id wins, so with duplicate
                            // ids the later layers are never found.
                            it().id == nn
                        }
                    if (layerWatcher != null) {
                        // The view is fetched through layerViews with the current Layer value, the
                        // same key renderLayers uses.
                        layerViews[layerWatcher()].environment
                    } else {
                        null
                    }
                }
                fn
            } else {
                null
            }
        }
    }


    /**
     * Subtitle files are parsed with readSRT, and each entry is rebuilt with both times reduced by
     * 3600. For example, an entry running 3605 to 3610 becomes 5 to 10, which is then compared
     * against object-local time in the SUBTITLES branch.
     */
    internal val subtitles = AssetLoader(program, demo.assetPath, emptyList()) {
        val subtitles = readSRT(it)

        // shift all subtitle times back by one hour
        subtitles.map { s ->
            s.copy(startTime = s.startTime - 3600, endTime = s.endTime - 3600)
        }
    }

    /**
     * The text-on-path drawer is created only when a TEXT_PATH object is first drawn.
     */
    private val textPathRenderer by lazy {
        CFontImageMapDrawer()
    }

    /**
     * Loaded images get mipmaps and repeat wrapping on both axes, so texture coordinates outside
     * 0..1 tile the image instead of clamping.
     */
    internal val images = AssetLoader(program, demo.assetPath) {
        loadImage(it).apply {
            generateMipmaps()
            wrapU = WrapMode.REPEAT
            wrapV = WrapMode.REPEAT
        }
    }




    val billOfMaterials = mutableSetOf<String>()


    /**
     * Watchers for the layer configuration files in the data folder
     */
    val layerWatchers: List<() -> Layer> = File(demo.dataBase, "layers").listFiles { f ->
        f.isFile && f.extension == "conf"
    }!!.map { file ->
        Layer.watch(program, demo, selectorContext, file).also { watcher ->
            watch(watcher) {
                // The logged position divides the cue point by the demo time scale. A cue point of
                // 20 with a time scale of 2 logs 10.
                logger.info { "${file.path} changed, jumping to ${demoController.cuePoint / demo.timeScale}" }
                // Any change to a layer file re-seeks playback to the cue point, so edits are seen
                // from a fixed position.
                demoController.jumpToCuePoint()
            }
        }
    }


    /**
     * Caches rectified contours keyed by ShapeContour. It is filled only when an SVG object's
     * distance threshold is exactly 0 and is never cleared here.
     */
    private val rectified = mutableMapOf<ShapeContour, RectifiedContour>()


    /**
     * The lambda reads compositions, paintStyles and shadeStyles, which are declared further down.
     * A lookup made before construction finishes would see those properties uninitialised.
     */
    val layerViews = LazyMap<Layer, LayerView> { layer ->
        LayerView(demo, layer, compositions, paintStyles, shadeStyles, selectorContext)
    }

    private val paintStyles = LazyMap<String, () -> PaintStyle> {
        // A paint name maps to the watched file paints/<name>.conf under the data folder, so the
        // name "glow" reads paints/glow.conf.
        PaintStyle.watch(program, demo, File(demo.dataBase, "paints/$it.conf"))
    }

    /**
     * Builds a shade style from a paint style by copying its four vertex and fragment preamble and
     * transform strings.
     */
    private val shadeStyles = LazyMap<PaintStyle, ShadeStyle> {
        shadeStyle {
            fragmentPreamble = it.fragmentPreamble
            fragmentTransform = it.fragmentTransform
            vertexPreamble = it.vertexPreamble
            vertexTransform = it.vertexTransform
        }
    }


    /**
     * Parses an OBJ file into a vertex buffer for filled drawing and into wireframe polylines.
     * Each polyline is turned into a closed Path3D.
     */
    private val meshes = AssetLoader(program, demo.assetPath) {
        val meshData = loadOBJMeshData(it.readLines())
        val vb = meshData.toVertexBuffer()
        val paths = meshData.wireframe().map {
            Path3D.fromPoints(it, true)
        }
        MeshAsset(vb, meshData, paths)
    }

    /**
     * Loads whole SVG compositions, with an empty composition supplied as the loader's third
     * argument.
     */
    private val compositions = AssetLoader(program, demo.assetPath, drawComposition { }) {
        loadSVG(it)
    }

    /**
     * Flattens each shape node of an SVG and splits compound shapes apart, so every resulting node
     * has its own fill, stroke and contours for the 2D SVG branch.
     */
    private val compositionShapes: AssetLoader<List<ShapeNode>> = AssetLoader(program, demo.assetPath, emptyList()) { file ->
        val scene = loadSVG(file)
        scene.findShapes().flatMap { shapeNode ->
            shapeNode.flatten().splitCompounds()
        }
    }.also {
        // A load failure in this loader puts the demo controller into its error state.
        it.onError.listen {
            println("kapot")
            demoController.error()
        }
    }

    /**
     * One drawable SVG shape for the 3D branch: its fill, an optional triangle buffer for that
     * fill, and its outline paths.
     */
    private class ObjectDraw3D(val shapeIndex: Int, val fill: ColorRGBa?, val triangulation: VertexBuffer?, val paths: List<ObjectPath3D>)
    /**
     * An outline path with its own stroke colour and weight, kept rectified so it can be cut by
     * arc-length fractions.
     */
    private class ObjectPath3D(val stroke: ColorRGBa?, val strokeWeight: Double?, val path3D: RectifiedPath3D)

    /**
     * Prepares SVG shapes for 3D drawing. Every contour becomes a rectified Path3D, and shapes
     * whose topology is not OPEN also get a triangulated fill buffer.
     */
    private val compositionDraws3D: AssetLoader<List<ObjectDraw3D>> = AssetLoader(program, demo.assetPath, emptyList()) { file ->
        val scene = loadSVG(file)
        var pathIndex = 0
        scene.findShapes().mapIndexed { shapeIndex, it ->
            val flat = it.flatten()

            // The shape index is the shape's position in findShapes order.
            ObjectDraw3D(shapeIndex,
                fill = it.effectiveFill,

                paths = flat.shape.contours.map { contour ->
                    val path = contour.toPath3D()
                    pathIndex++
                    ObjectPath3D(it.effectiveStroke, it.effectiveStrokeWeight,
                        path.rectified())
                },
                triangulation = if (it.shape.topology != ShapeTopology.OPEN) {
                    // Triangulation uses the flattened shape, so its coordinates match the paths
                    // built from the same flattened contours.
                    val triangulation = flat.shape.triangulation
                    // Each triangle contributes three vertices, each with a 3D position and a 2D
                    // texture coordinate, so the buffer holds triangulation.size * 3 vertices.
                    vertexBuffer(vertexFormat {
                        this.position(3)
                        textureCoordinate(2)
                    }, triangulation.size * 3).also { vb ->
                        vb.put {
                            for (t in triangulation) {
                                // Positions are written with z = 0 via xy0. Texture coordinates
                                // divide the 2D point by (1280, 720), so the point (640, 360) gets
                                // (0.5, 0.5).
                                write(t.x1.xy0())
                                write(t.x1 / Vector2(1280.0, 720.0))
                                write(t.x2.xy0())
                                write(t.x2 / Vector2(1280.0, 720.0))
                                write(t.x3.xy0())
                                write(t.x3 / Vector2(1280.0, 720.0))
                            }
                        }
                    }
                } else {
                    null
                }

            )
        }
    }

    /**
     * Bundles a mesh's GPU vertex buffer, its parsed OBJ data and the closed wireframe paths built
     * from it.
     */
    data class MeshAsset(val vertexBuffer: VertexBuffer, val meshData: MeshData, val paths: List<Path3D>)

    /**
     * Draws every in-scope layer for renderTime. Per layer it advances the animation, resolves
     * paths and object transforms, sets the camera, then draws objects grouped by render target.
     * The layer's drawer state is restored after each layer by the isolated block.
     */
    fun renderLayers(renderTime: Double) {
        val drawer = program.drawer
        // find layers that are in scope
        val inScope = layerWatchers.map { it() }.filter {
            // The window is half-open. A layer at time 10 with duration 5 is drawn for 10 <=
            // renderTime < 15 and not at 15.
            it.enabled && (renderTime >= it.time) && (renderTime < (it.time + it.duration))
        }
        // prepare rendering order for layer
        val layerRenderingOrder =
            inScope.sortedWith(compareBy({ it.zIndex }, { it.sourceFile?.name }))

        val targetRenderingOrder = targetManager.targetOrder()

        for (layer in layerRenderingOrder) {
            val layerView = layerViews[layer]

            // The animation must be invoked before its time is read, because the layer-local time
            // used for objects and paths comes from this call.
            layerView.animation.invoke(renderTime)
            val time = layerView.animation.time


            // Rebuilt for every layer on every frame, so resolved contours are never shared across
            // layers or frames.
            val resolvedPathContours = LazyMap<Layer.Path, RectifiedContour> {
                    path ->
                layerView.paths[path].provide(time)
            }

            // Derived from the 2D contour for the same path and rectified again for arc-length
            // cutting in SVG_PATH_3D.
            val resolvedPathPath3Ds = LazyMap<Layer.Path, RectifiedPath3D> {
                    path ->
                resolvedPathContours[path].contour.toPath3D().rectified()
            }


            /*
            All the following objects need a resolved transform first
             */
            val objectTransforms = layerView.objectTransforms(renderTime)


            drawer.isolated {
                // Chooses a fill by attribute source. "asset" uses the shape's own fill,
                // transparent if absent; null or "user" uses the animated fill; "modulate"
                // multiplies the two componentwise. For example, an animated fill of (1, 0.5, 1,
                // 1) modulating an asset fill of (0.2, 0.4, 0.6, 1) gives (0.2, 0.2, 0.6, 1).
                fun Layer.Object.fill(
                    animation: ObjectView.Animation,
                    ot: Double,
                    objectFill: ColorRGBa?
                ): ColorRGBa {
                    return when (attributes.fill) {
                        Layer.Object.Attributes.AttributeSource.asset ->
                            objectFill ?: ColorRGBa.TRANSPARENT

                        null,
                        Layer.Object.Attributes.AttributeSource.user ->
                            animation.fill(ot)

                        Layer.Object.Attributes.AttributeSource.modulate ->
                            animation.fill(ot) * (objectFill ?: ColorRGBa.TRANSPARENT)
                    }
                }

                // Follows the same rules as fill but for stroke colour. A missing asset stroke
                // becomes transparent, so under "modulate" the result is fully transparent.
                fun Layer.Object.stroke(
                    animation: ObjectView.Animation,
                    ot: Double,
                    objectStroke: ColorRGBa?
                ): ColorRGBa {
                    return when (attributes.stroke) {
                        Layer.Object.Attributes.AttributeSource.asset ->
                            objectStroke ?: ColorRGBa.TRANSPARENT

                        null,
                        Layer.Object.Attributes.AttributeSource.user ->
                            animation.stroke(ot)

                        Layer.Object.Attributes.AttributeSource.modulate ->
                            animation.stroke(ot) * (objectStroke ?: ColorRGBa.TRANSPARENT)
                    }
                }

                // Under "asset", a missing weight gives 0.0. Under "modulate", a missing weight
                // counts as 1.0, so the animated weight passes through unchanged.
                fun Layer.Object.strokeWeight(
                    objectContext: ObjectContext,
                    ot: Double,
                    objectStrokeWeight: Double?
                ): Double {
                    return when (attributes.strokeWeight) {
                        Layer.Object.Attributes.AttributeSource.asset ->
                            objectStrokeWeight ?: 0.0

                        null,
                        Layer.Object.Attributes.AttributeSource.user ->
                            objectContext.functions.strokeWeight(ot)

                        Layer.Object.Attributes.AttributeSource.modulate ->
                            objectContext.functions.strokeWeight(ot) * (objectStrokeWeight ?: 1.0)
                    }
                }

                // setup camera transforms
                layerView.setupCameraTransforms(drawer, renderTime, objectTransforms)

                // Uses layer-local time and requires every object to have a time set. An object at
                // 2 with an effective duration of 3 shows for 2 <= time < 5.
                val objectsInTime = layer.objects.filter {
                    time >= it.time!! && time < it.time + layerView.objects[it].effectiveDuration
                }
                // sort them so we can group them by render target
                val objectsInTimeSorted = objectsInTime.sortedWith(
                    ObjectZIndexComparator(
                        layerView,
                        time
                    )
                )
                // Create groups
                val objectsInTimeSortedGrouped = objectsInTimeSorted.groupBy { it.target }

                // Targets are visited in TargetManager's order even when a layer has no objects
                // for some of them. Empty groups skip binding entirely.
                for (target in targetRenderingOrder) {
                    val objectsInTimeSortedGroup = objectsInTimeSortedGrouped[target] ?: emptyList()

                    if (objectsInTimeSortedGroup.isNotEmpty()) {
                        val layerRenderTarget =
                            targetManager.renderTargets[target]
                        // The layer's render target is bound first. For non-normal blends a second
                        // target is bound on top of it, so drawing goes into blendModeTarget.
                        layerRenderTarget.bind()

                        if (layer.blend.mode != Layer.Blend.BlendMode.normal) {
                            // The blend target is cleared to transparent with fresh depth for each
                            // group, so nothing from a previous group or layer is multiplied in.
                            blendModeTarget.clearColor(0, ColorRGBa.TRANSPARENT)
                            blendModeTarget.clearDepth()
                            blendModeTarget.bind()
                        }
                    }

                    for (obj in objectsInTimeSortedGroup) {

                        // Bundles layer time, the object and the transforms, and computes the
                        // view, functions, asset name and image lazily on first access.
                        val objectContext = ObjectContext(time, obj, layerView, objectTransforms)

                        val ov = objectContext.objectView
                        val ot = objectContext.objectTime

                        // Types handled by separate draw helpers are dispatched here. All other
                        // types fall through to the second when below, and these types hit its
                        // empty else.
                        when (obj.type) {
                            Layer.Object.ObjectType.BLIT -> drawBlit(drawer, objectContext)
                            Layer.Object.ObjectType.WIREFRAME -> drawWireframe(drawer, objectContext)
                            Layer.Object.ObjectType.MESH -> drawMesh(drawer, objectContext)
                            Layer.Object.ObjectType.MESH_INSTANCES -> drawMeshInstances(drawer, objectContext)
                            Layer.Object.ObjectType.CIRCLES -> drawCircles(drawer, objectContext)
                            else -> {}
                        }

                        when (obj.type) {
                            Layer.Object.ObjectType.IMAGE -> {
                                val time = obj.time!!

                                val assetName = obj.assets!!

                                // A null result, meaning no asset name, draws nothing for this
                                // image object.
                                val imageOrTarget = objectContext.imageOrTarget
                                if (imageOrTarget != null) {
                                    drawer.isolated {
                                        // A paint is looked up only when the object view names
                                        // one. It then sets up the drawer and installs its shade
                                        // style, which the surrounding isolated block later
                                        // discards.
                                        val paint = ov.effectivePaint?.let { layerView.paints[it] }
                                        paint?.let {
                                            it.apply(
                                                drawer, targetManager, images,
                                                objectContext.functions.paintTime(ot)
                                            )
                                            drawer.shadeStyle = it.shadeStyle
                                        }

                                        var modelTransform = Matrix44.IDENTITY

                                        // For ON_PATH objects the path placement is applied before
                                        // the object's own transform, so the object transform acts
                                        // in the path-aligned frame.
                                        if (obj.position == Layer.Position.ON_PATH) {
                                            modelTransform *=
                                                    obj.pathTransform(
                                                        layer,
                                                        resolvedPathContours,
                                                        ot
                                                    )
                                        }

                                        modelTransform *= objectTransforms[obj]

                                        drawer.model *= modelTransform
                                        // The y flip comes after the model transform, so the image
                                        // is mirrored in object space.
                                        drawer.scale(1.0, -1.0, 1.0)

                                        drawer.drawStyle.colorMatrix =
                                            tint(objectContext.functions.imageTint(ot))

                                        // The source region takes fractions of the image bounds.
                                        // Left 0, top 0, right 0.5 and bottom 1 select the left
                                        // half.
                                        val subImage = imageOrTarget.bounds.sub(
                                            objectContext.functions.imageLeft(ot),
                                            objectContext.functions.imageTop(ot),
                                            objectContext.functions.imageRight(ot),
                                            objectContext.functions.imageBottom(ot)
                                        )

                                        val anchor = objectContext.functions.anchor(ot)

                                        // The destination uses the configured image size when
                                        // given, else the pixel size, is cut by the same
                                        // fractions, and is shifted by minus size times anchor. A
                                        // 200 by 100 image with anchor (0.5, 0.5) is moved by
                                        // (-100, -50), centring it on the origin.
                                        val subImageRect = Rectangle(
                                            0.0,
                                            0.0,
                                            obj.imageWidth ?: imageOrTarget.width.toDouble(),
                                            obj.imageHeight ?: imageOrTarget.height.toDouble()
                                        ).sub(
                                            objectContext.functions.imageLeft(ot),
                                            objectContext.functions.imageTop(ot),
                                            objectContext.functions.imageRight(ot),
                                            objectContext.functions.imageBottom(ot)
                                        ).movedBy(
                                            Vector2(
                                                -(obj.imageWidth
                                                    ?: imageOrTarget.width.toDouble()) * anchor.x,
                                                -(obj.imageHeight
                                                    ?: imageOrTarget.height.toDouble()) * anchor.y
                                            )
                                        )
                                        drawer.image(
                                            imageOrTarget,
                                            subImage,
                                            subImageRect
                                        )
                                    }
                                }
                                // TODO: maybe obj.image is not found but time has passed,
                                // TODO: paint green rect and give warning
                            }
                            Layer.Object.ObjectType.SVG,
                            Layer.Object.ObjectType.SVG_3D,
                            Layer.Object.ObjectType.SVG_PATH,
                            Layer.Object.ObjectType.SVG_PATH_3D -> {
                                // The animation is shared by all shapes of this object and is
                                // evaluated at object time for each shape's transform.
                                val animation = ov.animation

                                // Unlike IMAGE, the paint is applied outside any isolated block,
                                // which is why the shade style is reset after this branch.
                                val paint = ov.effectivePaint?.let { layerView.paints[it] }
                                paint?.let {
                                    it.apply(
                                        drawer, targetManager, images,
                                        objectContext.functions.paintTime(ot)
                                    )
                                    drawer.shadeStyle = it.shadeStyle
                                }

                                when (obj.type) {
                                    Layer.Object.ObjectType.SVG_3D,
                                    Layer.Object.ObjectType.SVG_PATH_3D -> {
                                        // Stroke weights are multiplied by 1 under an orthographic
                                        // camera and by 256 (16 * 16) under a perspective camera.
                                        val strokeGain = when(layer.camera.type) {
                                            Layer.Camera.CameraType.ORTHO -> 1.0
                                            Layer.Camera.CameraType.PERSPECTIVE -> 1.0 * 16 * 16
                                        }

                                        val shapes = when (obj.type) {
                                            Layer.Object.ObjectType.SVG_3D -> {
                                                compositionDraws3D[objectContext.assetName!!]
                                            }
                                            Layer.Object.ObjectType.SVG_PATH_3D -> {
                                                // toInt truncates toward zero and coerceIn clamps
                                                // into the list. With three paths, 1.9 picks index
                                                // 1, 5.0 picks index 2 and -0.5 picks index 0.
                                                val shapeIndex = objectContext.functions.pathIndex(ot).toInt()
                                                val pathName = obj.paths?.let { l ->
                                                    l[shapeIndex.coerceIn(l.indices)]
                                                } ?: error("no paths for object ${layer.sourceFile}/$obj")
                                                val path = layer.paths[pathName] ?: error("path '$pathName' not found")
                                                val resolvedPath = resolvedPathPath3Ds[path] ?: error("path not found")

                                                // A path object is wrapped as a single shape with no
                                                // fill or triangulation, so only its outline is
                                                // stroked, using the user or modulated colour since
                                                // its own stroke is null.
                                                listOf(
                                                    ObjectDraw3D(
                                                        0, null, null,
                                                        listOf(
                                                            ObjectPath3D(
                                                                null,
                                                                null, resolvedPath.path.rectified()
                                                            )
                                                        )
                                                    )
                                                )
                                            }
                                            else -> error("not implemented")
                                        }

                                        for (shape in shapes) {
                                            drawer.isolated {
                                                var modelTransform = Matrix44.IDENTITY

                                                if (obj.position == Layer.Position.ON_PATH) {
                                                    modelTransform *=
                                                            obj.pathTransform(
                                                                layer,
                                                                resolvedPathContours,
                                                                ot
                                                            )
                                                }

                                                // time-based animation transform
                                                modelTransform *= animation.transform(ot)

                                                // Only SVG_3D assets are flipped and recentred.
                                                // Points are first translated by (-640, -360) and
                                                // then have y negated, so (640, 360) maps to the
                                                // origin and (0, 0) maps to (-640, 360).
                                                if (obj.type != Layer.Object.ObjectType.SVG_PATH_3D) {
                                                    modelTransform *= buildTransform {
                                                        scale(1.0, -1.0, 1.0)
                                                        translate(-1280.0 / 2.0, -720.0 / 2.0)
                                                    }
                                                }

                                                // Unlike the 2D branch, the transform goes onto
                                                // drawer.model, so the GPU transforms the vertex
                                                // buffer and 3D paths.
                                                drawer.model *= modelTransform

                                                if (shape.triangulation != null) {
                                                    drawer.stroke = null

                                                    drawer.fill = obj.fill(animation, ot, shape.fill)
                                                    // only fill if not transparent
                                                    if (drawer.fill != null && (drawer.fill?.alpha ?: 0.0) > 0.0) {
                                                        drawer.vertexBuffer(shape.triangulation, DrawPrimitive.TRIANGLES)
                                                    }
                                                }

                                                for (path3D in shape.paths) {
                                                    // Only the exact range 0 to 1 draws the whole path.
                                                    // Any other pair cuts by arc length, so c0 = 0.25
                                                    // and c1 = 0.75 draw the middle half of the path's
                                                    // length.
                                                    val p = if (objectContext.functions.c0(ot) == 0.0 && objectContext.functions.c1(ot) == 1.0) {
                                                        path3D.path3D.path
                                                    } else {
                                                        path3D.path3D.sub(objectContext.functions.c0(ot), objectContext.functions.c1(ot))
                                                    }

                                                    drawer.stroke = obj.stroke(animation, ot, path3D.stroke)
                                                    drawer.strokeWeight = obj.strokeWeight(objectContext, ot, path3D.strokeWeight)*strokeGain
                                                    // Fill is cleared before each path so drawer.path
                                                    // strokes outlines only.
                                                    drawer.fill = null
                                                    drawer.path(p)
                                                }
                                            }
                                        }
                                    }

                                    // 2D branch: SVG uses the flattened composition shapes, while
                                    // SVG_PATH builds one shape from the resolved contour of the
                                    // selected layer path.
                                    Layer.Object.ObjectType.SVG, Layer.Object.ObjectType.SVG_PATH -> {
                                        val shapes = if (obj.type == Layer.Object.ObjectType.SVG) {
                                            compositionShapes[objectContext.assetName!!]
                                        } else {
                                            val shapeIndex = objectContext.functions.pathIndex(ot).toInt()
                                            val pathName = obj.paths?.let { l ->
                                                l[shapeIndex.coerceIn(l.indices)]
                                            } ?: error("no paths for object ${layer.sourceFile}/$obj")
                                            val path = layer.paths[pathName] ?: error("path not found")

                                            val c = resolvedPathContours[path]?.contour ?: error("contour not found")
                                            listOf(ShapeNode(Shape(listOf(c))))
                                        }

                                        for (shape in shapes) {
                                            drawer.isolated {
                                                var modelTransform = Matrix44.IDENTITY

                                                if (obj.position == Layer.Position.ON_PATH) {
                                                    modelTransform *=
                                                        obj.pathTransform(
                                                            layer,
                                                            resolvedPathContours,
                                                            ot
                                                        )
                                                }

                                                // time-based animation transform
                                                modelTransform *= animation.transform(ot)

                                                // flip y
                                                if (obj.type != Layer.Object.ObjectType.SVG_PATH) {
                                                    // Same recentring and y flip as in the 3D branch,
                                                    // skipped for layer paths, which are already in
                                                    // layer coordinates.
                                                    modelTransform *= buildTransform {
                                                        scale(1.0, -1.0, 1.0)
                                                        translate(-1280.0 / 2.0, -720.0 / 2.0)
                                                    }
                                                }

                                                drawer.fill = obj.fill(animation, ot, shape.effectiveFill)

                                                drawer.strokeWeight = 0.0
                                                drawer.stroke = null
                                                // The transform is applied to the shape geometry
                                                // itself rather than to drawer.model, and fill is
                                                // drawn with no stroke so outlines come only from
                                                // the contour loop.
                                                drawer.shape(shape.shape.transform(modelTransform))
                                                drawer.fill = null

                                                // Each contour of the shape is stroked separately,
                                                // so fill and stroke use independent colours and the
                                                // stroke can be trimmed.
                                                for (path in shape.shape.contours) {
                                                    // rectify, use cache
                                                    val threshold = objectContext.functions.distanceThreshold(ot)
                                                    val rect =
                                                        if (threshold == 0.0) {
                                                            // A threshold of exactly 0 reuses the cached
                                                            // rectification of the untransformed contour. Any
                                                            // other threshold resamples the contour at that
                                                            // distance and rectifies it anew on each frame.
                                                            rectified.getOrPut(path) {
                                                                path.rectified()
                                                            }
                                                        } else {
                                                            path.sampleLinear(threshold).rectified()
                                                        }

                                                    val p = if (objectContext.functions.c0(ot) == 0.0 && objectContext.functions.c1(ot) == 1.0) {
                                                        path
                                                    } else {
                                                        rect.sub(objectContext.functions.c0(ot), objectContext.functions.c1(ot))
                                                    }

                                                    drawer.stroke = obj.stroke(animation, ot, shape.effectiveStroke)
                                                    drawer.strokeWeight = obj.strokeWeight(objectContext, ot, shape.effectiveStrokeWeight)

                                                    // Contours are transformed with the same matrix as
                                                    // the fill, so outlines stay registered with it.
                                                    drawer.contour(p.transform(modelTransform))
                                                }
                                            }
                                        }
                                    }

                                    else -> error("unreachable")
                                }

                                // Clears the shade style a paint may have installed outside an
                                // isolated block, so it cannot leak into later objects of this
                                // target.
                                drawer.shadeStyle = null
                            }
                            Layer.Object.ObjectType.TEXT_PATH -> {
                                // The font comes from fontIndex truncated to an integer. An index
                                // beyond the object's font list passes null to the layer's font
                                // lookup.
                                val font = layer.fonts[obj.fonts?.getOrNull(objectContext.functions.fontIndex(ot).toInt())]
                                // An out-of-range text index or a missing text list draws the
                                // literal fallback text instead of failing.
                                val text = obj.texts?.getOrNull(ov.animation.textIndexSampler(ot).toInt()) ?: "ERROR no text"


                                font?.let {
                                    drawer.isolated {
                                        drawer.fontMap = layerView.fonts[font].fontMap
                                        // The path index is truncated and clamped as in the SVG
                                        // branches, and an unknown path name raises an error.
                                        val pathContour = resolvedPathContours[layer.paths[obj.paths?.let { l -> l[objectContext.functions.pathIndex(ot).toInt().coerceIn(l.indices)] }] ?: error("path not found")]
                                        textPathRenderer.drawTextOnPath(pathContour, drawer.context, drawer.drawStyle, text)
                                    }
                                }
                            }
                            Layer.Object.ObjectType.SUBTITLES -> {
                                val time = obj.time!!


                                val font = layer.fonts[obj.fonts?.getOrNull(objectContext.functions.fontIndex(ot).toInt())]

                                // Subtitles are drawn only when both an asset name and a font
                                // resolve. Otherwise an error is logged and nothing is drawn.
                                if (objectContext.assetName != null && font != null) {
                                    drawer.isolated {
                                        // No path placement here: subtitles use only the object
                                        // transform, then flip y so text reads upright.
                                        drawer.model *= objectTransforms[obj]

                                        drawer.scale(1.0, -1.0, 1.0)

                                        drawer.fill = objectContext.functions.fill(ot)
                                        drawer.fontMap = layerView.fonts[font].fontMap

                                        val sttl = subtitles[objectContext.assetName!!]

                                        // An entry is active for startTime <= object time <
                                        // endTime, matched against the shifted times from the
                                        // subtitle loader.
                                        val activeSubtitles = sttl.filter { it.startTime <= ot && it.endTime > ot }

                                        activeSubtitles.forEach { subtitle ->
                                            val writer = TextWriter(drawer)
                                            val y = 0.0
                                            // Each active subtitle restarts its own writer at y =
                                            // 0, and the lines of one subtitle then stack downward
                                            // through newLine.
                                            writer.cursor = Cursor(0.0, y)
                                            for (text in subtitle.texts) {
                                                val size = writer.textWidth(text)
                                                // Each line is centred on x = 0 by starting at minus
                                                // half its width, so a 300-wide line starts at -150.
                                                writer.cursor = Cursor(-size / 2.0, writer.cursor.y)
                                                writer.text(text)
                                                writer.newLine()
                                            }
                                        }
                                    }
                                } else {
                                    logger.error { "something is missing: $font ${objectContext.assetName}" }
                                }
                            }
                            Layer.Object.ObjectType.TEXT -> {
                                drawText(drawer, objectContext)
                            }
                            else -> {
                            }
                        }

                    }

                    /*
                    render target for this group is done, resolve the blend mode into the layer render target
                     */
                    if (objectsInTimeSortedGroup.isNotEmpty()) {
                        // Resolution happens only for targets that were bound above; empty groups
                        // were never bound.
                        val layerRenderTarget =
                            targetManager.renderTargets[target]

                        layerRenderTarget.unbind()

                        if (layer.blend.mode != Layer.Blend.BlendMode.normal) {
                            blendModeTarget.unbind()
                            // Copying out of the 8-sample blend target gives a single-sample
                            // buffer the multiply filter can read.
                            blendModeTarget.colorBuffer(0).copyTo(blendModeResolved)

                            // now resolve the layerRenderTarget, might copy from multisampling to single

                            val resolvedLayer = targetManager.colorBuffers["${target}-resolved"]

                            // The layer target's current contents, including earlier layers, are
                            // copied into that target's "-resolved" colour buffer to serve as the
                            // multiply base.
                            layerRenderTarget.colorBuffer(0).copyTo(resolvedLayer)


                            when (layer.blend.mode) {
                                Layer.Blend.BlendMode.multiply -> {
                                    // Multiplies the accumulated target by what this group drew
                                    // and writes into the resolved buffer. Only multiply is
                                    // handled, and any other non-normal mode raises an error.
                                    multiplyFilter.apply(arrayOf(resolvedLayer, blendModeResolved), resolvedLayer)
                                }
                                else -> error("unreachable")
                            }
                            // Writes the blended result back so later layers draw on top of it.
                            resolvedLayer.copyTo(layerRenderTarget.colorBuffer(0))
                        }
                    }
                }

            }
        }
    }

    /**
     * Created on first use with the size of whichever render target is active then, with 8-sample
     * multisampling plus a depth buffer so 3D content can be depth-tested.
     */
    private val blendModeTarget by lazy {
        renderTarget(RenderTarget.active.width, RenderTarget.active.height, multisample = BufferMultisample.SampleCount(8)) {
            colorBuffer()
            depthBuffer()
        }
    }

    /**
     * Single-sample buffer of the same size that receives the blend target's colour before
     * filtering.
     */
    private val blendModeResolved by lazy {
        colorBuffer(RenderTarget.active.width, RenderTarget.active.height)
    }

    private val multiplyFilter by lazy {
        Multiply()
    }


    /**
     * Builds the matrix that places an object on one of its layer paths at its current path
     * position. It handles closed-path wrapping, the object's pose mode and the path scale.
     */
    internal fun Layer.Object.pathTransform(
        layer: Layer,
        resolvedPaths : LazyMap<Layer.Path, RectifiedContour>,
        objectTime: Double
    ): Matrix44 {
        val obj = this
        var modelTransform = Matrix44.IDENTITY
        // Path parameters come from the object's functions, evaluated at object-local time.
        val of = layerViews[layer].objects[this].objectFunctions
        val pathIndex = of.pathIndex(objectTime).toInt()
        val pathName = obj.paths?.let { l ->
            l[pathIndex.coerceIn(l.indices)]
        } ?: error("no paths for object ${layer.sourceFile}/$obj")
        val path = layer.paths[pathName] ?: error("path not found")
        val rectified = resolvedPaths[path] ?: error("rectified not found")
        // On closed contours the position wraps into [0, 1): 1.25 becomes 0.25 and -0.25 becomes
        // 0.75. Open contours take the position unchanged.
        val c = if (rectified.contour.closed) {
            val pathPosition = of.pathPosition(objectTime)
            val rem = pathPosition % 1.0
            if (rem == 0.0 || rem.sign == 1.0.sign) {
                rem
            } else {
                rem + 1.0
            }
        } else {
            of.pathPosition(objectTime)
        }
        // Only the first component of poseParts is used, as the path-following rotation.
        val (rawRotation) = rectified.poseParts(c)

        val rot = when (obj.pose) {
            Layer.Pose.LIMITED -> {
                // LIMITED softens the path rotation by the object's pose limit and smoothing,
                // evaluated at object time.
                rawRotation.smoothLimitRotation(
                    of.poseLimit(objectTime),
                    of.poseLimitSmoothing(objectTime),
                    1.0
                )
            }

            null,
            Layer.Pose.FREE -> rawRotation

            Layer.Pose.STATIONARY -> {
                // STATIONARY ignores the path rotation and aims from the current position toward a
                // point further along the path, wrapped into [0, 1) the same way.
                val lookAheadPosition = of.pathLookAhead(objectTime)
                val lookAheadPositionC = ((of.pathPosition(objectTime) + lookAheadPosition) % 1.0).let {
                    if (it == 0.0 || it.sign == 1.0.sign) {
                        it
                    } else {
                        it + 1
                    }
                }

                // rotate towards the look-ahead position on the path
                val position0 = rectified.position(c)
                val position1 = rectified.position(lookAheadPositionC)
                val direction = position1 - position0
                val angle = atan2(direction.y, direction.x).asDegrees

                // The angle is turned so the direction becomes +y. A direction of (1, 0) gives
                // angle 0 and a 90 degree rotation, while (0, 1) gives 90 and no rotation.
                buildTransform { rotate(-angle+90.0) }
            }
        }

        // Moving modes translate to the path point scaled by pathScale and then rotate, so the
        // object travels along the path.
        if (this.pose != Layer.Pose.STATIONARY) {
            modelTransform *= buildTransform {
                translate(rectified.position(c) * of.pathScale(objectTime))
            }
        }

        modelTransform *= rot

        // STATIONARY rotates after moving the path point to the origin, so a point p maps to rot(p
        // - position). The path scale is not applied in this mode.
        if (this.pose == Layer.Pose.STATIONARY) {
            modelTransform *= buildTransform {
                translate(-rectified.position(c))
            }
        }

        return modelTransform
    }


    /**
     * Blends a translation-only matrix toward a pose matrix. A factor of 0 or 1 returns one input
     * as is; otherwise the first three columns are mixed and normalised, and the fourth is taken
     * from the pose.
     */
    private fun mixRotation(translation: Matrix44, pose: Matrix44, poseRotation: Double): Matrix44 {
        return when {
            poseRotation == 0.0 -> translation
            poseRotation == 1.0 -> pose
            else -> {
                Matrix44.fromColumnVectors(
                    translation[0].mix(pose[0], poseRotation).normalized,
                    translation[1].mix(pose[1], poseRotation).normalized,
                    translation[2].mix(pose[2], poseRotation).normalized,
                    pose[3]
                )
            }
        }
    }

    /**
     * Per-object helper for one frame. Being inner, it reaches this renderer's meshes, images and
     * target manager, and its lazy members are computed at most once per draw.
     */
    inner class ObjectContext(
        val time: Double,
        val obj: Layer.Object,
        val layerView: LayerView,
        objectTransforms: LazyMap<Layer.Object, Matrix44>
    ) {
        val objectView by lazy {
            layerView.objects[obj]
        }

        val functions by lazy {
            objectView.objectFunctions
        }

        val assetName by lazy {
            // The asset index is truncated and clamped to the asset list, so with three assets 2.7
            // picks the third and 7 also picks the third.
            obj.assets?.getOrNull(functions.assetIndex(objectTime).toInt().coerceIn(0, obj.assets.size - 1))
        }

        val mesh by lazy {
            meshes[assetName ?: error("assetName is null")]
        }

        val transform by lazy {
            objectTransforms[obj]
        }

        val imageOrTarget by lazy {
            assetName?.let {
                // Names starting with "@" refer to a render target named by the rest, whose first
                // colour buffer is drawn like an image. Other names load image files.
                if (it.startsWith("@")) {
                    targetManager.renderTargets[it.drop(1)].colorBuffer(0)
                } else {
                    images[it]
                }
            }
        }


        /**
         * Timebase for object rendered
         */
        val objectTime get() = time - obj.time!!
    }
}

/**
 * Componentwise product including alpha, used by "modulate" attribute sources. (1, 0.5, 1, 1)
 * times (0.2, 0.4, 0.6, 0.5) gives (0.2, 0.2, 0.6, 0.5).
 */
internal operator fun ColorRGBa.times(other: ColorRGBa) : ColorRGBa {
    return ColorRGBa(this.r*other.r, this.g*other.g, this.b*other.b, this.alpha*other.alpha)
}

/**
 * The file-level logger is used by the layer watchers and the SUBTITLES branch.
 */
private val logger = KotlinLogging.logger {}
