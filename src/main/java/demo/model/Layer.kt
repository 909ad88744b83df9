/*
 * Turns a deserialized layer of objects, paths, paints, fonts and a camera into a resolved copy.
 * resolve shifts the camera by the layer's start time, then resolves each object against the
 * layer's prototypes. It expands each object by times or by selector, then by repetitions, and
 * links every result back to the new layer.
 *
 * Holds one layer's settings for kotlinx.serialization: enabled flag, start time, duration,
 * stacking order, blend mode, named maps of curves, prototypes, paths, paints and fonts, an object
 * list and a camera. Every property has a default, so keys absent from the input decode to those
 * values.
 *
 * Layer holds a timed scene description made of named fcurves, named paths and a camera, and reads
 * it from or writes it to HOCON through kotlinx.serialization. watch hands a loader to
 * programWatchFile. The loader decodes the file, records it as the source file and resolves the
 * layer against the demo and selector context. Any failure is wrapped with the file's path.
 *
 * Holds a layer's scene objects as read from serialized data, resolves each object against its
 * prototypes and expands it into timed copies. An
 * Object is resolved by stacking the default object, the "*" prototype, its named prototypes and
 * itself with `over`. flattenTimes and flattenRepetitions then turn one object into one copy per
 * time entry or repetition, adding derived constants to each copy. The nested Cascadable classes
 * merge their settings field by field with the same `over` operator.
 *
 * Defines a scene layer model that kotlinx.serialization can read and write: a Layer holds maps of
 * fcurve strings, paths and fonts, and nests an Object type for one animated element. An Object
 * describes timing, placement, pose, assets, repetitions, attributes and per-object constants.
 * Because every Object parameter has a default, a sparse document still decodes into a fully
 * populated object. After decoding, each Object still needs its back reference to a Layer
 * assigned, and it gets a random runtime identity that is never written out.
 *
 * Defines the serializable data model for a layer, using kotlinx.serialization: a start time, a
 * duration, named curve strings, and paths and fonts looked up by key. Each nested Object is an
 * entry whose fields are all optional, covering timing, placement, pose, text, paint and image
 * size. The enums are written under lowercase or hyphenated wire names rather than their Kotlin
 * constant names.
 */
package demo.model

import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigRenderOptions
import demo.view.AssetKey
import filewatcher.programWatchFile
import java.io.File
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.hocon.Hocon
import lib.efcurveOrDefault
import org.openrndr.Program
import org.openrndr.extra.expressions.typed.evaluateTypedExpression

@Serializable data class Layer(
    // Defaults to null, so decoded data may omit it.
    val id: String? = null,
    val enabled: Boolean = true,
    // time or 0
    val time: Double = 0.0,
    val duration: Double = Double.MAX_VALUE,
    @SerialName("z-index") val zIndex: Int = 0,
    val blend: Blend = Blend(),
    // time functions attached to run time or local variables
    val fcurves: Map<String, String> = emptyMap(),
    val prototypes: Map<String, Object> = emptyMap(),
    val objects: List<Object> = emptyList(),
    val paths: Map<String, Path> = emptyMap(),
    val paints: Map<String, Paint> = emptyMap(),
    val fonts: Map<String, Font> = emptyMap(),
    // Image Layer Objects
    private val object_: Cascade<Object>? = Cascade(Object.default),
    val opacity: Int? = null,
    val camera: Camera = Camera()
) {
    /**
     * A fresh value per instance, so each copy made by resolve hashes differently from its source.
     * Not serialized, so decoding gives each instance a new random UUID.
     * Set to a fresh random value whenever an instance is constructed and never serialized, so a
     * deserialized layer never carries an earlier uuid.
     */
    // not serialized, a new id per instance
    @Transient val uuid = UUID.randomUUID()
    /**
     * Not serialized, and copy() does not carry it over, so resolve sets it by hand.
     * Excluded from serialization, so it is null right after decoding.
     */
    @Transient var sourceFile: File? = null
    
    fun resolve(demo: Demo, selectorContext: (String) -> Any?): Layer {
        // The camera's time is offset by the layer's start time
        val camera = this.camera.copy(time = this.camera.time + time)
        
        val objects = objects.map { obj ->
            obj.resolve(demo, selectorContext, prototypes)
        }.flatMap { obj ->
            if (obj.selector == null) {
                // Objects without a selector expand over the layer's start time; with one,
                // selectorContext drives the expansion.
                obj.flattenTimes(time).flatMap { it.flattenRepetitions() }.map { it.resolveId() }
            } else {
                obj.flattenSelector(selectorContext).flatMap { it.flattenRepetitions() }.map { it.resolveId() }
            }
        }
        
        return copy(objects = objects, camera = camera).also { layer ->
            layer.sourceFile = sourceFile
            // Runs after copy so objects point at the final layer instance.
            layer.objects.forEach { it.layer = layer }
        }
    }

    override fun hashCode(): Int {
        return uuid.hashCode()
    }

    @Serializable
    data class Blend(
        val mode: BlendMode = BlendMode.normal
    ) {
        /**
         * Constants encode by their own names, so input must use lowercase "normal" or "multiply".
         */
        @Serializable
        enum class BlendMode {
            normal,
            multiply
        }
    }

    /**
     * The SerialName strings are the values written in HOCON, so the file uses "absolute" or
     * "on-path".
     */
    enum class Position {
        @SerialName("absolute")
        ABSOLUTE,

        /**
         * The wire name is hyphenated, so JSON must say "on-path", not "on_path" or "ON_PATH".
         * ON_PATH uses the hyphenated name "on-path" on the wire.
         * Serialized as on-path, so renaming this constant leaves saved data readable.
         */
        // The hyphenated "on-path" maps to ON_PATH.
        @SerialName("on-path")
        ON_PATH
    }

    /*
     * Defines serializable Layer enums for pose and position, plus a nested Object with text
     * alignment, each constant stored under its lowercase SerialName string.
     */
    /**
     * Constants travel under their SerialName, so the wire form is lowercase, for example
     * "limited" decodes to LIMITED, and any string not listed here fails decoding.
     * Pose constants are read and written by their serial names, so STATIONARY appears as
     * "stationary".
     */
    // Serialized as lowercase words: decoding "limited" yields LIMITED.
    enum class Pose {
        @SerialName("free")
        FREE,

        @SerialName("limited")
        LIMITED,

        @SerialName("stationary")
        STATIONARY;
    }

    /**
     * Every Camera field has a default, so a config may leave out any of them.
     */
    @Serializable
    data class Camera(
        val time: Double = 0.0,
        val type: CameraType = CameraType.ORTHO,
        val fcurves: Map<String, String> = mapOf(),
        val position: Position = Position.ABSOLUTE,
        val paths: List<String> = listOf()
    ) {
        enum class CameraType {
            @SerialName("ortho")
            ORTHO,

            @SerialName("perspective")
            PERSPECTIVE
        }
    }

    /**
     * When size is missing it falls back to 16.0, while contentScale stays null unless the
     * document gives one.
     */
    @Serializable
    data class Font(
            /** font name */
            val name: String,
            /** font size */
            val size: Double = 16.0,
            val contentScale: Double? = null,
    )

    /*
     * Describes serializable layer settings: asset paths that can nest other paths as compounds, plus
     * the pose and position modes a layer may take, using hyphenated serial names.
     */
    @Serializable
    data class Path(
        // Assets
        @SerialName("path-asset") val pathAsset: String? = null,
        @SerialName("select-path") val selectPath: String = "0",
        val type: String = "path",
        val compounds: List<Path>? = null,
        // execution rules
        val fcurves: Map<String, String> = emptyMap(),
    ) : AssetKey {
        // Reading path while path-asset is null throws IllegalStateException, so only a Path that
        // names an asset can act as an AssetKey.
        override val path: String get() = pathAsset ?: error("path-asset not set")
    }

    // Paint settings of a layer; over merges them with a lower layer's, this layer's map entries winning.
    @Serializable
    data class Paint(
        val fcurves: Map<String, String> = emptyMap(),
        val inputs: Map<String, List<String>> = emptyMap(),
        val functions: Map<String, String> = emptyMap(),
        val image: String? = null,
        @SerialName("paint-style") val paintStyle: String? = null,
        @SerialName("depth-write") val depthWrite: Boolean? = null,
        @SerialName("depth-test") val depthTest: Boolean? = null,
    ): Cascadable<Paint> {
        /**
         * Map plus keeps the right-hand value on duplicate keys, so lower {a:1,b:2} with this
         * {b:3} gives {a:1,b:3}; inputs lists are replaced whole, not concatenated.
         */
        override infix fun over(lower: Paint): Paint = Paint(
            fcurves = lower.fcurves + fcurves,
            inputs = lower.inputs + inputs,
            functions = lower.functions + functions,
            image = over(image,lower.image),
            paintStyle = over(paintStyle,lower.paintStyle),
            depthWrite = over(depthWrite, lower.depthWrite),
            depthTest = over(depthTest, lower.depthTest),
        )
    }

    /*
     * Models a layer that is deserialized with kotlinx.serialization: timing, named f-curves, paths,
     * fonts and a list of objects, each with nested settings. Before use, objects are expanded by two
     * steps. resolveId fills placeholders in their ids from constants. flattenSelector turns an object
     * with a selector into one copy per selected frame. Each copy gets evaluated fields and index
     * constants.
     */
    /**
     * Describes one animated element: timing, placement, pose, assets, repetitions, attributes
     * and per-object constants.
     * Most fields are nullable so that a lower prototype can supply a value the object leaves out.
     * Object.default, at the bottom of every stack, fills the rest.
     * The map fields are merged key by key instead.
     * The constructor is internal, so objects outside this module come from deserialization or
     * copy. Every copy runs the constructor again and gets its own uuid.
     */
    // No constructor field is required, so an empty object decodes to all nulls, empty maps,
    // default Repetitions and Attributes, and an empty prototype.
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
        // functional types
        val type: ObjectType? = null,
        val position: Position? = null,
        val pose: Pose? = null,
        val target: String? = null,
        val assets: List<String>? = null,
        val fcurves: Map<String, String> = emptyMap(),
        val repetitions: Repetitions = Repetitions(),
        // Object Geometry, rendering and styling attributes
        val attributes: Attributes = Attributes(),
        val data: Map<String, String> = emptyMap(),
        val functions: Map<String, String> = emptyMap(),
        val constants: Map<String, Double> = emptyMap(),
        @SerialName("list-constants")
        val listConstants: Map<String, List<Double>> = emptyMap(),
        val paint: String? = null,
        @SerialName("paint-overrides")
        val paintOverrides: Paint? = null,
        // when the instances is null (default) the instance is drawn once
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
        // Runtime-only value, not serialized
        @Transient
        val frame: Any? = null
    ) : Cascadable<Object> {

        // Runtime-only identity, not serialized
        @Suppress("unused")
        @Transient
        val uuid: UUID = UUID.randomUUID()

        // Not serialized; reading it before it is assigned throws
        // UninitializedPropertyAccessException.
        // The constructor never sets this, so the owning code must assign it before any read, or
        // Kotlin throws UninitializedPropertyAccessException.
        @Transient
        lateinit var layer: Layer

        companion object {
            /**
             * Most values are spelled out explicitly here, but target is "layer" even though the
             * constructor default is null. Parameters left out, such as selector, id, parentId,
             * times and speed, take their constructor defaults.
             * One shared all-defaults instance; every read of default returns this same object.
             */
            val default = Object(
                    cameraType = null,
                    time = 0.0,
                    duration = null,
                    type = ObjectType.SVG,
                    position = Position.ABSOLUTE,
                    pose = Pose.FREE,
                    target = "layer",
                    assets = listOf("asset-not-specified"),
                    fcurves = emptyMap(),
                    repetitions = Repetitions(1, "M0", "M1 h1"),
                    attributes = Attributes(
                            Attributes.AttributeSource.user,
                            Attributes.AttributeSource.user,
                            Attributes.AttributeSource.user,
                    ),
                    constants = mapOf(
                        "rn" to 1.0,
                        "ri" to 0.0,
                        "rt" to 0.0,
                        "tn" to 1.0,
                        "ti" to 0.0,
                        "tt" to 0.0,
                    ),
                    listConstants = emptyMap(),
                    paint = null,
                    texts = null,
                    textAlign = TextAlign.CENTER,
                    fonts = null,
                    paths = null,
            )
        }

        // The hash comes only from uuid, so an object and its copy hash differently even when all
        // their fields match.
        override fun hashCode(): Int {
            return uuid.hashCode()
        }

        // Alignment is decoded from "left", "center" or "right", and an Object without a
        // "text-align" key gets CENTER.
        // Serialized as "left", "center" and "right".
        // TextAlign follows the same lowercase naming, for example CENTER is "center".
        enum class TextAlign {
            @SerialName("left")
            LEFT,

            @SerialName("center")
            CENTER,

            @SerialName("right")
            RIGHT;
        }

        @SuppressWarnings("EnumNaming")
        enum class ObjectType {
            /**
             * These strings are what kotlinx.serialization writes and reads, so SVG_PATH appears
             * as "svg-path".
             */
            @SerialName("camera") CAMERA,
            @SerialName("svg") SVG,
            @SerialName("svg-path") SVG_PATH,
            @SerialName("image") IMAGE,
            // 3D
            @SerialName("svg-3d") SVG_3D,
            @SerialName("svg-path-3d") SVG_PATH_3D,

            @SerialName("text") TEXT,
            @SerialName("text-path") TEXT_PATH,
            @SerialName("subtitles") SUBTITLES,
            @SerialName("blit") BLIT,
            @SerialName("mesh") MESH,
            @SerialName("wireframe") WIREFRAME,
            @SerialName("circles") CIRCLES,
            @SerialName("mesh-instances") MESH_INSTANCES,
            @SerialName("null") NULL;

            companion object {
                /**
                 * Looks up only eight of the serial names; any other string, such as "camera" or
                 * "image", ends in IllegalStateException from error.
                 */
                fun fromSerialName(name: String): ObjectType = mapOf(
                    "svg" to SVG,
                    "svg-path" to SVG_PATH,
                    "text" to TEXT,
                    "text-path" to TEXT_PATH,
                    "subtitles" to SUBTITLES,
                    "blit" to BLIT,
                    "mesh" to MESH,
                    "null" to NULL
                )[name] ?: error("'name' unknown ObjectType")
            }
        }

        /*
         * Describes layer objects whose serializable attribute sets cascade, combining each field with the
         * matching field of a lower set.
         */
        @Serializable
        data class Attributes(
                @SerialName("stroke-weight") val strokeWeight:AttributeSource? = null,
                val stroke:AttributeSource? = null,
                val fill:AttributeSource? = null
        ) : Cascadable<Attributes>
        {
            @Suppress("unused")
            enum class AttributeSource { user, asset, modulate }

            /**
             * Builds a new set rather than changing either input, pairing each field with the same
             * field of lower through the infix over.
             */
            override fun over(lower: Attributes): Attributes {
                return Attributes(
                        strokeWeight over lower.strokeWeight,
                        stroke over lower.stroke,
                        fill over lower.fill
                )
            }
        }

        @Serializable
        data class Instances(
            val count: Int?,
            val attributes: Map<String, String> = emptyMap(),
        ) : Cascadable<Instances> {
            // Own attributes take precedence over the lower ones
            override fun over(lower: Instances): Instances = copy(
                count = over(count, lower.count),
                attributes = lower.attributes + attributes,
            )
        }

        @Serializable
        data class Repetitions(
            val count: Int? = null,
            val offset: String? = null,
            val speed: String? = null,
        ) : Cascadable<Repetitions> {
            /**
             * Each field goes through the same over helper, with this object's value first and
             * lower's second.
             */
            override fun over(lower: Repetitions): Repetitions = Repetitions(
                count = over(count, lower.count),
                offset = over(offset, lower.offset),
                speed = over(speed, lower.speed),
            )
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
                            // A data set's frame is a name lookup function, read the same way.
                            name.startsWith("f.") -> {
                                require(frame != null) { "cannot get 'f.' parameter from a null frame" }
                                @Suppress("UNCHECKED_CAST")
                                when (frame) {
                                    is Function1<*, *> -> (frame as (String) -> Any?)(name.removePrefix("f."))
                                    else ->
                                        (frame as Map<String, Any>)[name.removePrefix("f.")]
                                }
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
            if (times.isNullOrEmpty()) {
                val t = (time ?: 0.0) + layerTime
                return listOf(copy(time = t))
            } else {
                val objectTime = time ?: 0.0
                return times.mapIndexed { i, entryTime ->
                    val t = objectTime + entryTime + layerTime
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
            val offsetCurve =
                efcurveOrDefault(repetitions.offset ?: "M0h1", "M0h1") {
                    System.err.println("$this: $it")
                }.sampler(true)
            val speedCurve =
                efcurveOrDefault(repetitions.speed ?: "M1h1", "M1h1") {
                    System.err.println("$this: $it")
                }.sampler(true)
            lc["rn"] = rn.toDouble()
            return (0 until rn).map { i ->
                lc["ri"] = i.toDouble()
                // A single repetition is placed at rt 0 so the division never uses a zero
                // denominator. Example: count 5 gives rt 0, 0.25, 0.5, 0.75 and 1.
                val rt = if (rn == 1) 0.0 else i / (rn - 1.0)
                lc["rt"] = rt
                val speed = speedCurve(rt)
                // A speed sample of zero or below throws IllegalArgumentException, with the speed
                // curve text in the message.
                require(speed > 0.0) {
                    "speed must be larger than 0.0. ${repetitions.speed}"
                }
                // The object must already have a time, which it may get from a prototype during
                // resolve. Otherwise error throws IllegalStateException.
                val t = (time ?: error("no time")) + offsetCurve(rt)
                // Each copy carries count 1, so flattening it again yields a single copy at rt 0.
                copy(
                    time = t,
                    speed = speed,
                    repetitions = Repetitions(count = 1, offset = "M0", speed = "M1"),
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
                default, prototypes["*"])

            // The prototype field may name several prototypes separated by spaces. Names with no
            // entry in the map are skipped without error.
            val selected =
                prototype.split(" ").map { it.trim() }
            // reduce puts each later element over the result so far. This object therefore wins
            // over its named prototypes, a later name wins over an earlier one, and all of them
            // win over "*" and the default.
            val stack = otherPrototypes +
                    selected.mapNotNull { prototypes[it] } + listOf(this)

            // Wildcard asset paths ("dir/*.ext") expand to the sorted matching files below the assets folder.
            return stack.reduce { acc, s -> s over acc }.let { resolved ->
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
     * Fails with IllegalStateException at construction if any font's size is not above 0.0.
     */
    init {
        fonts.values.forEach { check(it.size > 0.0) }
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
    val pathAssets: List<AssetKey> get() = _pathAssets

    companion object {
        fun loadFromHocon(file: File): Layer {
            // A missing file fails here with the absolute path in the message, before any parsing.
            require(file.exists()) { "'${file.absolutePath}' does not exist" }
            val config = ConfigFactory.parseFile(file)
            return Hocon.decodeFromConfig(serializer(), config)


        }
        fun saveToHocon(layer: Layer, file: File) {
            val config = Hocon.encodeToConfig(Layer.serializer(), layer)
            // The output is HOCON rather than JSON and has no comments; writeText replaces the
            // file's contents.
            val string = config.root().render(
                ConfigRenderOptions.defaults().setComments(false).setJson(false).setOriginComments(false)
            )
            file.writeText(string)
        }
        fun watch(program: Program, demo: Demo, selectorContext: (String) -> Any?, file: File): () -> Layer {
            // The returned function gives the Layer produced by this block, whose value is the
            // result of resolve.
            return programWatchFile(program, file) {
                try {
                    val layer = loadFromHocon(file)
                    layer.sourceFile = file
                    layer.resolve(demo, selectorContext)
                } catch (e: Throwable) {
                    // Any Throwable is caught, so every loading error names the file that caused
                    // it.
                    throw RuntimeException("error while loading '${file.path}'", e)
                }
            }
        }

        /**
         * Builds the same value as the no-argument constructor, a Cascade holding Object.default.
         */
        fun Default(): Layer = Layer(
            object_ = Cascade(Object.default)
        )

        /**
         * Lazily maps an index through the selector function and memoises each result, so the
         * function runs at most once per index.
         */
        class Selector(
            val select: Layer.Selector,
            private val count: Int,
            private val selector: (Int) -> Int) {
            private val cache = mutableMapOf<Int, Int>()
            /**
             * Indices at or above count throw IllegalArgumentException. A stored result is
             * returned without calling the selector again.
             */
            operator fun get(index: Int): Int {
                require(index < count)
                return cache.getOrPut(index) { selector(index) }
            }
        }
    }
}
