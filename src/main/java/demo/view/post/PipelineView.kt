/*
 * Turns a Post.Pipeline into runnable image filters and drives them per frame. At construction
 * each effect entry becomes an EffectView that holds a concrete filter, a table of named
 * parameters and a setter lambda that copies resolved values onto that filter. Each pipeline
 * object gets an ObjectView. Each render(time) call picks the objects active at that time, groups
 * them by effect id and samples their values relative to each object's start. It then hands those
 * values, along with input and output color buffers from the TargetManager, to every EffectView in
 * pipeline order. close releases the effect views.
 */
package demo.view.post

import demo.model.Parameter
import demo.model.post.Post
import demo.view.TargetManager
import lib.fx.BadVideo
import lib.fx.FM
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.Filter
import org.openrndr.extra.fx.blend.Add
import org.openrndr.extra.fx.blend.Multiply
import org.openrndr.extra.fx.blend.Normal
import org.openrndr.extra.fx.blend.Subtract
import org.openrndr.extra.fx.blur.BoxBlur
import org.openrndr.extra.fx.blur.GaussianBloom
import org.openrndr.extra.fx.blur.HashBlur
import org.openrndr.extra.fx.blur.LaserBlur
import org.openrndr.extra.fx.color.ColorCorrection
import org.openrndr.extra.fx.color.Pal
import org.openrndr.extra.fx.distort.TapeNoise
import org.openrndr.extra.fx.distort.VideoGlitch
import org.openrndr.extra.fx.edges.CannyEdgeDetector
import org.openrndr.math.Vector2
import org.openrndr.math.Vector3
import org.openrndr.poissonfill.PoissonFill

/**
 * Owns one view per pipeline object and per effect. It is AutoCloseable, so close must be called
 * once rendering is finished. context is a string-keyed lookup handed to every ObjectView directly
 * and to every EffectView through environment. targetManager supplies the color buffers that
 * effects read from and write to by name.
 */
class PipelineView(val pipeline: Post.Pipeline, val targetManager: TargetManager, val context: (String) -> Any) :
    AutoCloseable {
    // every id resolves to the context function itself
    val environment : (String) -> Any by lazy {
        { _ -> context }
    }
    /**
     * Keyed by the object instances themselves, in the same list render filters. This is why the
     * objectViews[o]!! lookup in render always finds an entry. Objects that compare equal collapse
     * into a single entry.
     */
    internal val objectViews = pipeline.objects.associateWith { ObjectView(it, context) }
    /**
     * Built eagerly, one EffectView per effect entry. An unrecognised effect name reaches error()
     * and throws IllegalStateException, so the whole view fails to construct rather than skipping
     * that effect.
     */
    internal val effects: Map<Post.Pipeline.Effect, EffectView<out Filter>> = pipeline.effects.associateWith {
        // Each branch passes four things to EffectView: a fresh filter instance, the effect entry,
        // a parameter table and a setter. Each table entry is name to Parameter(type tag,
        // component keys, defaults). The setter receives (filter, p, vs), and vs maps parameter
        // names to values. Defaults are written as doubles even for "int" and "boolean" tags, yet
        // the setters cast to Int and Boolean. The values in vs must therefore already have the
        // tagged type, or the cast throws ClassCastException.
        when (it.effect) {
            "box-blur" -> EffectView(BoxBlur(), it, mapOf(
                "window" to Parameter("int", listOf("window"), listOf(0.0)),
                "gain" to Parameter("double", listOf("gain"), listOf(1.0)),
                "spread" to Parameter("double", listOf("spread"), listOf(1.0))
            ),
                { blur, p, vs ->
                    blur.window = vs["window"] as Int
                    // A "double" tag is cast to Double and an "int" tag, like window above, to
                    // Int. This mapping holds for every branch below.
                    blur.gain = vs["gain"] as Double
                    blur.spread = vs["spread"] as Double
                }, environment)

            "tape-noise" -> EffectView(TapeNoise(), it, mapOf(
                "gain" to Parameter("double", listOf("gain"), listOf(0.5)),
                "seed" to Parameter("double", listOf("seed"), listOf(0.0)),
                "deform-amplitude" to Parameter("double", listOf("deform-amplitude"), listOf(0.0)),
                "deform-frequency" to Parameter("double", listOf("deform-frequency"), listOf(1.0)),
                "gap-frequency" to Parameter("double", listOf("gap-frequency"), listOf(0.0)),
                "gap-high" to Parameter("double", listOf("gap-high"), listOf(-0.99)),
                "gap-low" to Parameter("double", listOf("gap-low"), listOf(-1.0)),
                "noise-low" to Parameter("double", listOf("noise-low"), listOf(0.5)),
                "noise-high" to Parameter("double", listOf("noise-high"), listOf(0.8)),
                "monochrome" to Parameter("boolean", listOf("monochrome"), listOf(0.0)),
                "tint" to Parameter(
                    "rgba", listOf("tint-r", "tint-g", "tint-b", "tint-a"), listOf(1.0, 1.0, 1.0, 1.0)
                )),
                { tapeNoise, p, vs ->
                    tapeNoise.gain = vs["gain"] as Double
                    // This effect has no parameter named "time". The "seed" parameter is what
                    // feeds the filter's time field.
                    tapeNoise.time = vs["seed"] as Double
                    tapeNoise.deformAmplitude = vs["deform-amplitude"] as Double
                    tapeNoise.deformFrequency = vs["deform-frequency"] as Double

                    tapeNoise.gapFrequency = vs["gap-frequency"] as Double
                    // The gap defaults are -0.99 for gap-high and -1.0 for gap-low, so by default
                    // the high bound sits just above the low one.
                    tapeNoise.gapHigh = vs["gap-high"] as Double
                    tapeNoise.gapLow = vs["gap-low"] as Double

                    tapeNoise.noiseLow = vs["noise-low"] as Double
                    tapeNoise.noiseHigh = vs["noise-high"] as Double

                    // Declared with tag "boolean" and default 0.0, but read here as a Boolean.
                    tapeNoise.monochrome = vs["monochrome"] as Boolean
                    // The "rgba" tag spans four component keys, tint-r through tint-a, all
                    // defaulting to 1.0, and arrives as one ColorRGBa.
                    tapeNoise.tint = vs["tint"] as ColorRGBa
                }, environment)

            "laser-blur" -> EffectView(LaserBlur(), it, mapOf(
                "radius" to Parameter("double", listOf("radius"), listOf(-0.18)),
                "aberration" to Parameter("double", listOf("aberration"), listOf(0.006)),
                "amp-0" to Parameter("double", listOf("amp-0"), listOf(0.5)),
                "amp-1" to Parameter("double", listOf("amp-1"), listOf(0.5)),
                "center" to Parameter("vec2", listOf("center-x", "center-y"), listOf(0.0, 0.0)),
                "exp" to Parameter("double", listOf("exp"), listOf(0.739)),
                "linear-input" to Parameter("boolean", listOf("linear-input"), listOf(0.0)),
                "linear-output" to Parameter("boolean", listOf("linear-output"), listOf(0.0)),
                "phase" to Parameter("double", listOf("phase"), listOf(0.0)),
                "passes" to Parameter("int", listOf("passes"), listOf(15.0)),
                "vignette" to Parameter("double", listOf("vignette"), listOf(0.0)),
                "vignette-size" to Parameter("double", listOf("vignette-size"), listOf(0.0))
            ),
                { blur, p, vs ->
                    blur.radius = vs["radius"] as Double
                    blur.aberration = vs["aberration"] as Double

                    blur.amp0 = vs["amp-0"] as Double
                    blur.amp1 = vs["amp-1"] as Double

                    // The "vec2" tag combines center-x and center-y (default 0.0, 0.0) into one
                    // Vector2.
                    blur.center = vs["center"] as Vector2

                    blur.exp = vs["exp"] as Double

                    blur.linearInput = vs["linear-input"] as Boolean
                    blur.linearOutput = vs["linear-output"] as Boolean

                    blur.phase = vs["phase"] as Double

                    // Default 15.0 in the table, but the setter expects an Int here.
                    blur.passes = vs["passes"] as Int

                    blur.vignette = vs["vignette"] as Double
                    blur.vignetteSize = vs["vignette-size"] as Double
                }, environment)

            "video-glitch" -> EffectView(VideoGlitch(), it, mapOf(
                "seed" to Parameter("double", listOf("seed"), listOf(0.0)),
                "amplitude" to Parameter("double", listOf("amplitude"), listOf(1.0)),
                "v-freq" to Parameter("double", listOf("v-freq"), listOf(4.0)),
                "p-freq" to Parameter("double", listOf("p-freq"), listOf(10.0)),
                "h-freq" to Parameter("double", listOf("h-freq"), listOf(80.0)),
                "p-offset" to Parameter("double", listOf("p-offset"), listOf(0.0)),
                "scroll-offset-0" to Parameter("double", listOf("scroll-offset-0"), listOf(0.0)),
                "scroll-offset-1" to Parameter("double", listOf("scroll-offset-1"), listOf(0.0)),
                "border-height" to Parameter("double", listOf("border-height"), listOf(0.05)),
                "linear-input" to Parameter("boolean", listOf("linear-input"), listOf(0.0)),
                "linear-output" to Parameter("boolean", listOf("linear-output"), listOf(0.0))
            ),
                { glitch, p, vs ->
                    glitch.time = vs["seed"] as Double
                    // As with tape-noise, "seed" is written to the filter's time field.
                    glitch.amplitude = vs["amplitude"] as Double

                    glitch.vfreq = vs["v-freq"] as Double
                    glitch.pfreq = vs["p-freq"] as Double
                    glitch.hfreq = vs["h-freq"] as Double

                    glitch.poffset = vs["p-offset"] as Double

                    glitch.scrollOffset0 = vs["scroll-offset-0"] as Double
                    glitch.scrollOffset1 = vs["scroll-offset-1"] as Double

                    glitch.borderHeight = vs["border-height"] as Double

                    glitch.linearInput = vs["linear-input"] as Boolean
                    glitch.linearOutput = vs["linear-output"] as Boolean
                }, environment)

            "gaussian-bloom" -> EffectView(GaussianBloom(), it, mapOf(
                "shape" to Parameter("double", listOf("shape"), listOf(1.0)),
                "window" to Parameter("int", listOf("window"), listOf(5.0)),
                "sigma" to Parameter("double", listOf("sigma"), listOf(1.0)),
                "gain" to Parameter("double", listOf("gain"), listOf(1.0)),
                "noise-gain" to Parameter("double", listOf("noise-gain"), listOf(0.25)),
                "noise-seed" to Parameter("double", listOf("noise-seed"), listOf(0.25)),
                "passes" to Parameter("int", listOf("passes"), listOf(6.0)),
                "pregain" to Parameter("double", listOf("pregain"), listOf(1.0)),
                "srgb" to Parameter("boolean", listOf("srgb"), listOf(1.0))
            ),
                { bloom, p, vs ->
                    bloom.shape = vs["shape"] as Double
                    // Another "int" parameter, with default 5.0 in the table and an Int here.
                    bloom.window = vs["window"] as Int
                    bloom.sigma = vs["sigma"] as Double

                    bloom.gain = vs["gain"] as Double

                    bloom.noiseGain = vs["noise-gain"] as Double
                    bloom.noiseSeed = vs["noise-seed"] as Double

                    bloom.passes = vs["passes"] as Int
                    bloom.pregain = vs["pregain"] as Double
                    // The "srgb" default is 1.0, unlike the 0.0 default of most boolean parameters
                    // above.
                    bloom.sRGB = vs["srgb"] as Boolean
                }, environment)
            "blend-multiply" -> EffectView(Multiply(), it, mapOf(
                "clip" to Parameter("boolean", listOf("clip"), listOf(0.0))
            ), { multiply, p, vs ->
                multiply.clip = vs["clip"] as Boolean
            }, environment)
            "color-correction" -> EffectView(ColorCorrection(), it, mapOf(
                "gamma" to Parameter("double", listOf("gamma"), listOf(1.0)),
                "hue-shift" to Parameter("double", listOf("hue-shift"), listOf(0.0)),
                "saturation" to Parameter("double", listOf("saturation"), listOf(1.0)),
                "brightness" to Parameter("double", listOf("brightness"), listOf(0.0)),
                "contrast" to Parameter("double", listOf("contrast"), listOf(0.0)),
                "clamped" to Parameter("boolean", listOf("clamped"), listOf(1.0))
            ), { correction, p, vs ->
                correction.gamma = vs["gamma"] as Double
                // Like the other branches, this setter ignores p and reads only from vs. The
                // assignments are independent, so their order does not matter.
                correction.hueShift = vs["hue-shift"] as Double
                correction.saturation = vs["saturation"] as Double

                correction.brightness = vs["brightness"] as Double
                correction.contrast = vs["contrast"] as Double
                correction.clamped = vs["clamped"] as Boolean
            }, environment)
            "fm" -> EffectView(FM(), it, mapOf(
                "fade" to Parameter("double", listOf("fade"), listOf(1.0)),
                "spread" to Parameter("double", listOf("spread"), listOf(1.0)),
                "gain" to Parameter("vec3", listOf("gain-r", "gain-g", "gain-b"), listOf(2.0, 2.0, 2.0)),
                "carrier-frequency" to Parameter("double", listOf("carrier-frequency"), listOf(20.0)),
                "carrier-frequency-rgb" to Parameter(
                    "vec3",
                    listOf("carrier-frequency-r", "carrier-frequency-g", "carrier-frequency-b"),
                    listOf(1.0, 1.0, 1.0)
                ),
                "signal-frequency" to Parameter("double", listOf("signal-frequency"), listOf(20.0)),
                "signal-frequency-rgb" to Parameter(
                    "vec3",
                    listOf("signal-frequency-r", "signal-frequency-g", "signal-frequency-b"),
                    listOf(1.0, 1.0, 1.0)
                ),
                "phase-shift" to Parameter("double", listOf("phase-shift"), listOf(0.0)),
                "phase-shift-rgb" to Parameter(
                    "vec3",
                    listOf("phase-shift-r", "phase-shift-g", "phase-shift-b"),
                    listOf(0.0, 0.0, 0.0)
                ),
                "phase-noise-gain" to Parameter("double", listOf("phase-noise-gain"), listOf(0.0)),
                "time" to Parameter("double", listOf("time"), listOf(0.0))
            ), { fm, p, vs ->

                fm.fm.fade = vs["fade"] as Double
                // The "vec3" tag combines gain-r, gain-g and gain-b (default 2.0 each) into one
                // Vector3. It is assigned as-is, with no scaling by an overall factor.
                fm.fm.gain = vs["gain"] as Vector3

                // per-channel factors scaled by the overall frequency
                fm.fm.carrierFrequency = (vs["carrier-frequency-rgb"] as Vector3) * (vs["carrier-frequency"] as Double)
                // For example, signal-frequency 20.0 with signal-frequency-rgb (1.0, 0.5, 2.0)
                // gives (20.0, 10.0, 40.0). The defaults (1, 1, 1) give 20.0 on every channel.
                fm.fm.signalFrequency = (vs["signal-frequency-rgb"] as Vector3) * (vs["signal-frequency"] as Double)

                // per-channel shifts offset by the overall shift
                fm.fm.phaseShift = (vs["phase-shift-rgb"] as Vector3) + Vector3(vs["phase-shift"] as Double)

                fm.fm.spread = vs["spread"] as Double
                fm.fm.phaseNoiseGain = vs["phase-noise-gain"] as Double
                // The render time is not written here. This field changes only through the value
                // of the "time" parameter in vs.
                fm.fm.time = vs["time"] as Double
            }, environment)
            "pal" -> EffectView(Pal(), it, mapOf(
                "amount" to Parameter("double", listOf("amount"), listOf(0.0)),
                "pixelation" to Parameter("double", listOf("pixelation"), listOf(0.0)),
                "filter-gain" to Parameter("double", listOf("filter-gain"), listOf(0.0)),
                "filter-inverse-gain" to Parameter("double", listOf("filter-inverse-gain"), listOf(0.0))
            ), { pal, p, vs ->
                pal.amount = vs["amount"] as Double
                pal.pixelation = vs["pixelation"] as Double
                // The hyphenated names filter-gain and filter-inverse-gain map onto the filter's
                // filter_gain and filter_invgain fields.
                pal.filter_gain = vs["filter-gain"] as Double
                pal.filter_invgain = vs["filter-inverse-gain"] as Double
            }, environment)
            "hash-blur" -> EffectView(HashBlur(), it, mapOf(
                "samples" to Parameter("int", listOf("samples"), listOf(1.0)),
                "gain" to Parameter("double", listOf("gain"), listOf(1.0)),
                "radius" to Parameter("double", listOf("radius"), listOf(1.0)),
                "seed" to Parameter("double", listOf("seed"), listOf(0.0))
            ), { blur, p, vs ->
                blur.samples = vs["samples"] as Int
                blur.gain = vs["gain"] as Double
                blur.radius = vs["radius"] as Double
                // "seed" again lands in the filter's time field.
                blur.time = vs["seed"] as Double
            }, environment)

            "poisson-fill" -> EffectView(PoissonFill(), it, mapOf(), { fill, p, vs ->
            }, environment)


            "blend-subtract" -> EffectView(Subtract(), it, mapOf(
                "clip" to Parameter("boolean", listOf("clip"), listOf(0.0))
            ), { subtract, p, vs ->
                subtract.clip = vs["clip"] as Boolean
            }, environment)
            "bad-video" -> EffectView(BadVideo(), it, mapOf(
                "time" to Parameter("double", listOf("time"), listOf(0.0)),
                "noise-frequency" to Parameter("double", listOf("noise-frequency"), listOf(1.0)),
                "noise-floor" to Parameter("double", listOf("noise-floor"), listOf(0.5)),
                "track-noise-white" to Parameter("double", listOf("track-noise-white"), listOf(0.3)),
                "track-noise-spread" to Parameter("double", listOf("track-noise-spread"), listOf(0.25)),
                "track-distort-amplitude" to Parameter("double", listOf("track-distort-amplitude"), listOf(40.0)),
                "track-distort-power" to Parameter("double", listOf("track-distort-power"), listOf(80.0)),
                "track-scatter" to Parameter("double", listOf("track-scatter"), listOf(0.0)),
                "track-perturb-gain" to Parameter("double", listOf("track-perturb-gain"), listOf(0.0)),
                "track-perturb-phase" to Parameter("double", listOf("track-perturb-phase"), listOf(0.0)),
                "track-perturb-frequency" to Parameter("double", listOf("track-perturb-frequency"), listOf(0.0))
            ), { video, p, vs ->
                video.iFrame = vs["time"] as Double
                // The "time" parameter is written to iFrame.
                video.noiseFloor = vs["noise-floor"] as Double
                video.noiseFrequency = vs["noise-frequency"] as Double

                video.trackNoiseWhite = vs["track-noise-white"] as Double
                video.trackNoiseSpread = vs["track-noise-spread"] as Double
                video.trackDistortAmplitude = vs["track-distort-amplitude"] as Double
                video.trackDistortPower = vs["track-distort-power"] as Double
                video.trackScatter = vs["track-scatter"] as Double

                video.trackPerturbGain = vs["track-perturb-gain"] as Double
                // These follow a different order from the table (frequency before phase), which is
                // harmless because each assignment is independent.
                video.trackPerturbFrequency = vs["track-perturb-frequency"] as Double
                video.trackPerturbPhase = vs["track-perturb-phase"] as Double
            }, environment)
            "blend-add" -> EffectView(Add(), it, mapOf(
                "clip" to Parameter("boolean", listOf("clip"), listOf(0.0))
            ), { add, p, vs ->
                add.clip = vs["clip"] as Boolean
            }, environment)
            "blend-over" -> EffectView(Normal(), it, mapOf(
                "clip" to Parameter("boolean", listOf("clip"), listOf(0.0))
            ), { mask, p, vs ->
                mask.clip = vs["clip"] as Boolean
            }, environment)
            "canny-edge-detector" -> EffectView(CannyEdgeDetector(), it, mapOf(
                "fill" to Parameter("rgba", listOf("fill-r", "fill-g", "fill-b", "fill-a"), listOf(0.0, 0.0, 0.0, 1.0)),
                "stroke" to Parameter("rgba", listOf("stroke-r", "stroke-g", "stroke-b", "stroke-a"), listOf(1.0, 1.0, 1.0, 1.0)),
                "threshold-0" to Parameter("double", listOf("threshold-0"), listOf(0.0)),
                "threshold-1" to Parameter("double", listOf("threshold-1"), listOf(1.0)),
                "thickness" to Parameter("double", listOf("thickness"), listOf(1.0)),
                "fade" to Parameter("double", listOf("fade"), listOf(1.0))
            ), { canny, p, vs ->
                // colour is applied opaque, its alpha goes to the separate opacity
                canny.backgroundColor = (vs["fill"] as ColorRGBa).copy(alpha = 1.0)
                // For example, fill (0.2, 0.4, 0.6, 0.5) gives background colour (0.2, 0.4, 0.6,
                // 1.0) with opacity 0.5. The default fill (0, 0, 0, 1) gives opaque black.
                canny.backgroundOpacity = (vs["fill"] as ColorRGBa).alpha
                canny.foregroundColor = (vs["stroke"] as ColorRGBa).copy(alpha = 1.0)
                // The default stroke (1, 1, 1, 1) gives white edges at full opacity.
                canny.foregroundOpacity = (vs["stroke"] as ColorRGBa).alpha
                canny.threshold0 = vs["threshold-0"] as Double
                canny.threshold1 = vs["threshold-1"] as Double
                canny.thickness = vs["thickness"] as Double
                canny.fade = vs["fade"] as Double
            }, environment)
            else -> error("unknown effect: ${it.effect}")
        }
    }

    /**
     * Must be called after construction and before close. It runs every effect exactly once per
     * call, whether or not any object is active for it.
     */
    fun render(time: Double) {
        // An object counts as active on the half-open range [time, time + duration). With time 2.0
        // and duration 3.0 it is active for 2.0 ≤ t < 5.0 and not at 5.0. A zero or negative
        // duration gives an empty range, so that object never applies. A null time or duration
        // throws NullPointerException.
        val objects = pipeline.objects.filter {
            (it.time!! ..< (it.time!! + it.duration!!)).contains(time)
        }
        // Objects are grouped by their effect field. The groups are later looked up by effect.id,
        // so only objects whose effect equals some effect's id reach a filter. Others are sampled
        // and then ignored.
        val objectsPerEffect = objects.groupBy { it.effect }
            .mapValues {
                // The order matters. Objects are merged into one map below, and a later object
                // overwrites an earlier one's value for the same key.
                it.value.sortedWith(ObjectTimeComparator<Post.Pipeline.Object>())
            }
        // Each entry ends up as a single flat map per effect id. When active objects overlap on a
        // key, the last object in sorted order wins.
        val objectParameters = objectsPerEffect.mapValues {
            val result = mutableMapOf<String, Any>()
            for (o in it.value) {
                // Values are sampled in object-local time. For render(7.5) with an object starting
                // at 6.0, t is 1.5.
                val t = time - o.time!!
                // Never null, because objectViews was built from the same pipeline.objects list
                // that was filtered above.
                val ov = objectViews[o]!!
                // Samplers are written first, so a function for the same key, written next,
                // replaces the sampled value.
                for ((k, sampler) in ov.samplers) {
                    result[k] = sampler(t)
                }
                // Each functions entry destructures into a key and a nullable function. A null
                // function is skipped, which leaves any sampler value or earlier object's value in
                // place.
                for ((k, fp) in ov.functions.values) {
                    if (fp != null) {
                        result[k] = fp(t)
                    }
                }
            }
            // A group always has at least one object, but this map is still empty when those
            // objects have no samplers or functions.
            result
        }
        // Effects run in list order. An effect that reads a buffer another effect writes must come
        // later in pipeline.effects to see that frame's output.
        for (effect in pipeline.effects) {
            // Never null, because the effects map was built from this same list.
            val ev = effects[effect]!!

            val inputs = effect.inputs.map {
                // Buffers are resolved by name in the order of effect.inputs, so position i here
                // matches the effect's i-th input.
                targetManager.colorBuffers[it]
            }
            val outputs = effect.outputs.map {
                targetManager.colorBuffers[it]
            }
            // An effect with no active objects gets an empty map rather than being skipped, so it
            // still runs on every frame.
            ev.apply(time, inputs, outputs, objectParameters[effect.id] ?: mapOf())
        }
    }

    override fun close() {
        // Each EffectView is closed exactly once per close call. Calling render after this is not
        // supported by anything in this class.
        effects.values.forEach { it.close() }
    }
}
