/*
 * Holds a layer's scene objects as read from serialized data, resolves each object against its
 * prototypes, expands it into timed copies and builds vector paths from path definitions. An
 * Object is resolved by stacking the default object, the "*" prototype, its named prototypes and
 * itself with `over`. flattenTimes and flattenRepetitions then turn one object into one copy per
 * time entry or repetition, adding derived constants to each copy. The nested Cascadable classes
 * merge their settings field by field with the same `over` operator. buildPath walks a path tree
 * through the engine, takes one boolean from the contours iterator wherever a step needs one,
 * records path assets in _pathAssets, and requires the iterator to be used up at the end.
 */
package demo.model

import java.io.File
import kotlin.math.sqrt
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import lib.efcurveOrDefault

/**
 * All constructor values are private, so outside code reaches a layer only through pathAssets and
 * iterator. The init block rejects any font whose size is not exactly 0.0.
 */
@Serializable
class Layer constructor(
    private val id: String?,
    private val time: Double,
    private val duration: Double,
    private val fcurves: Map<String, String>,
    private val prototypes: Map<String, Object>,
    private val paths: Map<String, Path>,
    private val fonts: Map<String, Font>,
) {
    enum class Position {
        @SerialName("absolute")
        ABSOLUTE,

        @SerialName("on-path")
        ON_PATH,
    }

    enum class Pose {
        @SerialName("free")
        FREE,

        @SerialName("limited")
        LIMITED,

        @SerialName("stationary")
        STATIONARY,
    }

    /**
     * Most fields are nullable so that a lower prototype can supply a value the object leaves out.
     * The map fields are merged key by key instead.
     */
    @Serializable
    data class Object(
        val selector: Selector?,

        val cameraType: Camera.CameraType?,

        val id: String?,
        val parentId: String?,
        val prototype: String,
        val time: Double?,
        val times: List<Double>?,
        val duration: Double?,
        val durations: List<Double>?,
        val speed: Double?,
        val type: ObjectType?,
        val position: Position?,
        val pose: Pose?,
        val target: String?,
        val assets: List<String>?,
        val fcurves: Map<String, String>,
        val repetitions: Repetitions,
        val attributes: Attributes,
        val data: Map<String, String>,
        val functions: Map<String, String>,
        val constants: Map<String, Double>,
        val listConstants: Map<String, List<Double>>,
        val paint: String?,
        val paintOverrides: Paint?,
        val instances: Instances?,
        val texts: List<String>?,
        val textAlign: TextAlign?,
        val fonts: List<String>?,
        val paths: List<String>?,
        val imageWidth: Double?,
        val imageHeight: Double?,
        val frame: Any?,
    ) : Cascadable<Object> {
        enum class TextAlign {
            @SerialName("left")
            LEFT,

            @SerialName("center")
            CENTER,

            @SerialName("right")
            RIGHT,
        }

        /**
         * Without a times list, it returns one copy whose time is shifted by layerTime. Otherwise
         * it returns one copy per entry at time + times[i] + layerTime. Example: time 0.5, times
         * [0, 1, 2] and layerTime 10 give copies at 10.5, 11.5 and 12.5, with tt 0, 0.5 and 1 and
         * tn 3.
         */
        fun flattenTimes(layerTime: Double): List<Object> {
            // One map is reused across iterations. Each copy still gets its own values, because
            // `constants + lc` builds a new map at the moment the copy is made.
            val lc = mutableMapOf<String, Double>()
            val times = times
            if (times.isNullOrEmpty()) {
                val t = (time ?: 0.0) + layerTime
                return listOf(copy(time = t))
            } else {
                val tTime = time ?: 0.0
                return times.mapIndexed { i, _tTime ->
                    val t = tTime + _tTime + layerTime
                    lc["t"] = t
                    lc["ti"] = i.toDouble()
                    // Normalised position of the entry in the list, from 0 for the first entry to
                    // 1 for the last.
                    lc["tt"] = i / (times.size - 1.0)
                    lc["tn"] = times.size.toDouble()
                    // Takes the per-entry duration when durations has an entry at this index, else
                    // falls back to the object's single duration.
                    val duration = durations?.getOrNull(i) ?: duration
                    // times and durations are cleared so a copy holds a single time. Calling
                    // flattenTimes on a copy therefore takes the single-time branch.
                    copy(
                        time = t,
                        times = null,
                        duration = duration,
                        durations = null,
                        constants = constants + lc,
                    )
                }
            }
        }

        /**
         * Expands the object into repetitions.count copies. The offset curve shifts each copy's
         * time and the speed curve sets its speed, both sampled at the copy's normalised index rt.
         */
        fun flattenRepetitions(): List<Object> {
            val rn = repetitions.count
            // A null count means no repetition, so the object is returned unchanged. A count of
            // zero or less yields an empty list.
            rn ?: return listOf(this)
            val lc = mutableMapOf<String, Double>()
            // A missing or unparsable offset curve falls back to the default string. Parse
            // problems are printed to standard error rather than thrown.
            val fcurve =
                (repetitions.offset ?: "M0h1").efcurveOrDefault("M0h1") {
                    System.err.println("$this: $it")
                }.sampler(true)
            val rsc =
                (repetitions.speed ?: "M1h1").efcurveOrDefault("M1h1") {
                    System.err.println("$this: $it")
                }.sampler(true)
            lc["rn"] = rn.toDouble()
            return (0 until rn).map { i ->
                lc["ri"] = i.toDouble()
                // A single repetition is placed at rt 0 so the division never uses a zero
                // denominator. Example: count 5 gives rt 0, 0.25, 0.5, 0.75 and 1.
                val rt = if (rn == 1) 0.0 else i / (rn - 1.0)
                lc["rt"] = rt
                val speed = rsc(rt)
                // A speed sample of zero or below throws IllegalArgumentException, with the speed
                // curve text in the message.
                require(speed > 0.0) {
                    "speed must be larger than 0.0. ${repetitions.speed}"
                }
                // The object must already have a time, which it may get from a prototype during
                // resolve. Otherwise error throws IllegalStateException.
                val t = (time ?: error("no time")) + fcurve(rt)
                // Each copy carries count 1, so flattening it again yields a single copy at rt 0.
                val repetitions =
                    Repetitions(count = 1, offset = "M0", speed = "M1")
                copy(
                    time = t,
                    speed = speed,
                    repetitions = repetitions,
                    constants = constants + lc,
                )
            }
        }

        /**
         * Merges the object with its prototypes, then expands wildcard asset paths against the
         * demo's data folder. The resolved object must end up with a non-null assets list, since
         * `!!` throws otherwise.
         */
        @Suppress("UNUSED_PARAMETER")
        fun resolve(
            demo: Demo,
            selectorContext: (String) -> Any?,
            prototypes: Map<String, Object>): Object {

            // These sit at the bottom of the stack, under every named prototype. The "*" entry is
            // used only when the map contains it.
            val otherPrototypes = listOfNotNull(
                default_, prototypes["*"])

            // The prototype field may name several prototypes separated by spaces. Names with no
            // entry in the map are skipped without error.
            val selected =
                prototype.split(" ").map { it.trim() }
            // reduce puts each later element over the result so far. This object therefore wins
            // over its named prototypes, a later name wins over an earlier one, and all of them
            // win over "*" and the default.
            val _prototypes = otherPrototypes +
                    selected.mapNotNull { prototypes[it] } + listOf(this)

            // Wildcard asset paths ("dir/*.ext") expand to the sorted matching files below the assets folder.
            return _prototypes.reduce { acc, s -> s over acc }.let { resolved ->
                resolved.copy(assets = resolved.assets!!.flatMap {
                    if (it.contains("*")) {
                        val before = it.split("*").first()
                        val after = it.split("*.")[1].lowercase()
                        // listFiles returns null when the folder is missing, so orEmpty turns that
                        // case into an empty expansion.
                        File(demo.dataBase, "assets/$before").listFiles { it: File ->
                            it.extension.lowercase() == after
                        }.orEmpty().map {
                            it.relativeTo(File(demo.dataBase, "assets")).path
                        }.sorted()
                    } else {
                        listOf(it)
                    }
                })
            }
        }

        /**
         * prototype, selector, id, parentId, times, durations and frame are not merged here, so
         * copy keeps this object's values for them.
         */
        override infix fun over(lower: Object): Object {
            // For the map fields, Kotlin's map `+` lets keys from this object replace the same
            // keys from lower.
            return copy(
                cameraType = cameraType over lower.cameraType,
                prototype = prototype,
                time = time over lower.time,
                duration = duration over lower.duration,
                speed = speed over lower.speed,
                type = type over lower.type,
                position = position over lower.position,
                pose = pose over lower.pose,
                target = target over lower.target,
                assets = assets over lower.assets,
                fcurves = lower.fcurves + fcurves,
                repetitions = repetitions over lower.repetitions,
                attributes = attributes over lower.attributes,
                data = lower.data + data,
                functions = lower.functions + functions,
                constants = lower.constants + constants,
                listConstants = lower.listConstants + listConstants,
                paint = paint over lower.paint,
                paintOverrides = paintOverrides over lower.paintOverrides,
                instances = instances over lower.instances,
                texts = texts over lower.texts,
                textAlign = textAlign over lower.textAlign,
                fonts = fonts over lower.fonts,
                paths = paths over lower.paths,
                imageWidth = imageWidth over lower.imageWidth,
                imageHeight = imageHeight over lower.imageHeight,
            )
        }

        companion object {
            private val default_: Object = TODO()
        }
    }

    @Serializable
    open class Attributes(
        val strokeWidth: Double? = null,
        val fillStroke: Double? = null,
        val trim: Double? = null,
        val corners: List<Double>? = null,
        val width: Double? = null,
        val height: Double? = null,
    ) : Cascadable<Attributes> {
        /**
         * Each field is combined with lower's value as the left operand of `over` and this
         * object's value as the right operand.
         */
        override infix fun over(lower: Attributes): Attributes {
            return Attributes(
                strokeWidth = lower.strokeWidth over strokeWidth,
                fillStroke = lower.fillStroke over fillStroke,
                trim = lower.trim over trim,
                corners = lower.corners over corners,
                width = lower.width over width,
                height = lower.height over height,
            )
        }

    }

    @Serializable
    open class Repetitions(
        open val count: Int? = null,
        open val offset: String? = null,
        open val speed: String? = null,
    ) : Cascadable<Repetitions> {
        override infix fun over(
            lower: Repetitions
        ): Repetitions {
            return Repetitions(
                count = lower.count over count,
                offset = lower.offset over offset,
                speed = lower.speed over speed,
            )
        }
    }

    @Serializable
    open class Instances(
        val count: Int,
        val cross: Int?,
        val options: List<String>,
    ) : Cascadable<Instances> {
        /**
         * count always comes from this object, while cross and options always come from lower.
         */
        override infix fun over(lower: Instances): Instances {
            return Instances(
                count = count,
                cross = lower.cross,
                options = lower.options,
            )
        }

    }

    /**
     * Fails with IllegalStateException at construction if any font's size is not exactly 0.0.
     */
    init {
        fonts.values.forEach { check(it.size == 0.0) }
    }

    @Serializable
    data class Selector(
        val cameraType: String,
        val select: String,
        val merge: String = "none",
        val groupDirections: List<String>? = null,
        val depth: Int? = null,
    )

    @Transient
    private val _pathAssets = arrayListOf<AssetKey>()
    /**
     * Read-only view of the same list, so it reflects assets recorded after it is read.
     */
    val pathAssets get() = _pathAssets as List<AssetKey>

    fun iterator(
        demo: Demo,
        engine: Engine.IEngine,
        layer: Map<String, Object>?,
        start: Double,
        end: Double,
    ): (t: Double) -> Map<String, List<Triple<Object, String, ComposeMatrix>>> {
        TODO()
    }

    companion object {
        /**
         * Lazily maps an index through the selector function and memoises each result, so the
         * function runs at most once per index.
         */
        class Selector(
            val select: Layer.Selector,
            private val count: Int,
            private val selector: (Int) -> Int) {
            private val cache_ = mutableMapOf<Int, Int>()
            /**
             * Indices at or above count throw IllegalArgumentException. A stored result is
             * returned without calling the selector again.
             */
            operator fun get(index: Int): Int {
                require(index < count)
                return cache_.getOrPut(index) { selector(index) }
            }
        }

        /**
         * Euclidean length of the point, e.g. (3, 4) gives 5.
         */
        private fun FPoint2D.len() = sqrt(x * x + y * y)

        /**
         * Builds a CPath from a path tree, using the engine to make, combine and free contours.
         * Callers must supply exactly as many booleans in contours as the walk consumes.
         */
        private fun buildPath(
            demo: Demo,
            engine: Engine.IEngine,
            paths: Map<String, Path>,
            contours: Iterator<Boolean>,
            path: Path,
        ): Path.CPath {
            val contoursIterator = contours

            // Creates the contour for one leaf path by its type. Most types append the new contour
            // to resources.contours, and unknown types throw IllegalStateException.
            fun path(
                contour: Boolean,
                path: Path,
                resources: Path.CResources,
            ) {
                when (path.type) {
                    "lathe" -> {
                        engine.lathe({
                            resources.contours.getOrElse(contour) {
                                emptyList()
                            }
                        }, resources.assets.first(), path.fcurves).also {
                            resources.contours.add(it)
                        }
                    }
                    "rect" -> {
                        engine.rect(path.fcurves).also {
                            resources.contours.add(it)
                        }
                    }
                    "circle" -> {
                        engine.circle(path.fcurves).also {
                            resources.contours.add(it)
                        }
                    }
                    "path" -> {
                        // A plain "path" must have no compounds. Its first asset names the curve
                        // that the path is built from.
                        check(path.compounds.isNullOrEmpty())
                        val dir = resources.assets.first()
                        val src = demo.efcurveOrDefault(dir).sampler()
                        engine.makePath(path.fcurves, src = src).also {
                            resources.contours.add(it)
                        }
                    }
                    "trim-paths" -> {
                        // Trims the contours already built, so it throws if none exist yet. With
                        // assets present, the trim follows the curves loaded from those assets.
                        val src = resources.contours
                        check(src.isNotEmpty())
                        if (resources.assets.isEmpty()) {
                            engine.trimPaths(src, path.fcurves)
                        } else {
                            val assets = resources.assets.map {
                                demo.fdcurveOrDefault(it)
                            }
                            engine.trimPathsOnPath(src, assets, path.fcurves)
                        }
                    }
                    "tiler" -> {
                        val dir = resources.assets.first()
                        val src = demo.efcurveOrDefault(dir).sampler()
                        engine.tiler(resources.contours, src, path.fcurves)
                    }
                    else -> error("undefined ${path.type}")
                }
            }

            // Shadows the standard check for two-argument calls. Here it only records the path's
            // asset in _pathAssets, while single-argument check calls still use the standard
            // library.
            fun check(contour: Boolean, path: Path) {
                path.pathAsset?.also {
                    _pathAssets.add(it)
                }
            }

            // Turns the accumulated contours into a CPath and then frees them in the engine. The
            // paths are taken from the contours before they are freed.
            fun resolve(resources: Path.CResources): Path.CPath {
                // Advances the contours iterator once per compound, keeping it in step with the
                // final hasNext check.
                val contour = resources.compounds.fold(
                    true) { acc, _ ->
                    val contour = contoursIterator.next()
                    if (acc == false) true else contour
                }
                // The bounds are the union of every contour's bounds, or null when there are no
                // contours.
                val bounds = resources.contours.map {
                    engine.getBounds(it)
                }.reduceOrNull { acc, bounds ->
                    acc.join(
                        bounds.left, bounds.top,
                        bounds.right, bounds.bottom)
                }
                val cpath = Path.CPath(
                    resources.contours.map {
                        engine.getPathFromContour(it)
                    },
                    bounds,
                    resources.contours.asReversed(),
                    resources.texelsCurves,
                    resources.colorsCurves,
                    resources.motionCurve,
                    resources.transformCurve,
                )

                // Contours are freed only after the CPath has been built from them, so this must
                // stay after the constructor call.
                resources.contours.forEach {
                    engine.free(it)
                }
                return cpath
            }
            // The first callback handles selected path assets. The second handles each node,
            // either resolving its selected asset or building it from its type.
            return path.parseTree("path", { path, resources ->
                path._pathAsset?.also {
                    // Example of how a "**" selection splits each key: "a/b/c" has head "a/b" and
                    // mid "c". Every path of type "path" in the map is rebuilt and resolved.
                    if (it.select == "**") {
                        paths.filter {
                            it.value.type == "path"
                        }.forEach { (l, u) ->
                            var contour = true
                            val splits = l.split("/")
                            val head = splits.subList(0, splits.size - 1)
                                .joinToString("/")
                            val mid = splits.last()

                            var p = u
                            // Climbs selectPath links until it reaches head. No boolean is taken
                            // on the first step, and one is taken on each later step.
                            while (p.selectPath != head) {
                                p = paths.getValue(p.selectPath)
                                if (contour) {
                                    contour = false
                                } else {
                                    contour = contoursIterator.next()
                                }
                            }

                            // Recurses up the selectPath chain until mid is reached, then records
                            // and applies each asset on the way back down.
                            fun path(current: Path) {
                                if (current.selectPath != mid) {
                                    path(
                                        paths.getValue(current.selectPath))
                                }
                                check(contour, current)
                                // A Reverse asset first builds its base and then replaces the last
                                // contour with its reversed copy, so nested Reverse assets reverse
                                // repeatedly.
                                fun resolve(asset: PathAsset) {
                                    when (asset) {
                                        is PathAsset.Reverse -> {
                                            resolve(asset.base)
                                            resources.contours[resources.contours.lastIndex] =
                                                "reverse-contour".let { type ->
                                                    engine.makeReverseContour(
                                                        resources.contours.last())
                                                }
                                        }
                                    }
                                }
                                resolve(current.pathAsset!!)
                            }
                            // Builds the selected path chain first and then the current path,
                            // before resolving all contours into a CPath.
                            path(u)
                            path(path)
                            resolve(resources)
                        }
                        // The "**" branch returns an empty path because the rebuilt paths are
                        // handled in the loop above.
                        engine.emptyPath()
                    } else TODO(it.toString())
                }
            }) { contour, path, resources ->
                path.pathAsset?.also {
                    // The selected path must exist in paths, or `!!` throws NullPointerException.
                    // Its asset is recorded before the current node's asset is applied.
                    paths.get(path.selectPath)!!.also {
                        check(contour, it)
                    }
                    // Same reverse handling as in the "**" branch, applied to the current node's
                    // own asset.
                    fun resolve(asset: PathAsset) {
                        when (asset) {
                            is PathAsset.Reverse -> {
                                resolve(asset.base)
                                resources.contours[resources.contours.lastIndex] =
                                    "reverse-contour".let { type ->
                                        engine.makeReverseContour(
                                            resources.contours.last())
                                    }
                            }
                        }
                    }
                    resolve(it)

                } ?: path(contour, path, resources)
            }.let {
                // Leftover booleans mean the caller supplied more contour flags than the tree
                // used, which raises IllegalStateException.
                check(!contoursIterator.hasNext())
                it
            }
        }
    }
}
