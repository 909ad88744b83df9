/*
 * Renders demos through a separate program and checks the trace of draw calls it prints. The main
 * function below loads the demo in its first argument and wires the dataset loader, target manager
 * and layer renderer around a channel that does nothing on pause or resume. For every further
 * argument it prints an "@ TIME" line and renders the layers at that time. It then reports whether
 * the window's render target is active again. The test class runs that main, splits the output at
 * the "@" lines into one list of trace lines per time, and asserts on substrings. Most cases copy
 * demos/tutorial with their own layer files in place of its layers.
 */
package demo.view

import audio.Channel
import demo.model.Demo
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.openrndr.application
import org.openrndr.draw.RenderTarget
import run

/**
 * Builds the player's pieces as demo/Main.kt does (a silent channel in place of the sound track) for the demo in
 * args[0] and renders its layers through LayerRenderer at each later arg's time, after a line "@ TIME"; then says
 * whether the targets bound while rendering were all unbound.
 */
fun main(args: Array<String>) = application {
    // The 1280x720 size is what the trace shows as target=1280x720 and as full-screen image
    // rectangles in the assertions.
    configure { width = 1280; height = 720 }
    program {
        val demo = Demo.loadFromHocon(File(args[0]))
        // The channel keeps whatever position, pitch and volume are set and ignores pause and
        // resume, so only the times passed as arguments choose what is drawn.
        val channel = object : Channel {
            override var position = 0.0; override var pitch = 1.0; override var volume = 1.0
            override fun pause() {}
            override fun resume() {}
        }
        // Data sets are loaded before the renderer is built, so the context lambda can find them
        // from the first render.
        val datasets = DatasetLoader(demo).apply { loadDatasets() }
        val targets = TargetManager(this, demo, width, height)
        // The renderer is declared before the lambda so the lambda can reach its environment once
        // it exists. Names are tried in the data sets first, then in the renderer's environment,
        // and an unknown name fails with error naming it.
        var layers: LayerRenderer? = null
        val context: (String) -> Any = { n -> datasets.environment(n) ?: layers?.environment?.invoke(n) ?: error(n) }
        layers = LayerRenderer(this, demo, targets, DemoController(this, demo, channel), context)
        // Captured once before any rendering, so each balanced line compares against the window's
        // own target.
        val window = RenderTarget.active
        for (t in args.drop(1)) {
            // The time line is printed before rendering, so every trace line that follows belongs
            // to it until the next "@".
            println("@ $t")
            targets.clearTargets()
            layers.renderLayers(t.toDouble())
            println("balanced=${RenderTarget.active === window}")
        }
    }
}

class LayerRendererTest {
    /** Each time's trace lines, the style between the figures and `at=` dropped unless [style]. */
    private fun render(dir: String, vararg times: Double, style: Boolean = false): Map<Double, List<String>> {
        // Standard input is empty and each time is passed as its Double string, such as "2.5",
        // which the parser below turns back into the map key.
        val out = run("demo.view.LayerRendererTestKt", "", dir, *times.map { "$it" }.toTypedArray())
        val frames = mutableMapOf<Double, MutableList<String>>()
        var current = mutableListOf<String>()
        for (l in out.lines()) {
            // Lines before the first "@" go into a list that is never stored.
            if (l.startsWith("@ ")) current = frames.getOrPut(l.drop(2).toDouble()) { mutableListOf() }
            else current += if (style) l else l.replace(Regex(" (?:tint|fill)=.* at=(.*) target=1280x720"), " at=$1")
        }
        // The map keeps insertion order, so values lists the times in the order they were passed,
        // which the later cases rely on.
        return frames
    }

    /** The sample demo, copied, with its layers replaced by these. */
    private fun demo(vararg layers: String): String {
        // Every layer file of the copy is deleted and each given text is written as layers/0.conf,
        // layers/1.conf and so on. The rest of the sample, such as its assets, paths and targets,
        // stays usable.
        val dir = createTempDirectory("layers").toFile()
        File("demos/tutorial").copyRecursively(dir)
        File(dir, "layers").listFiles()!!.forEach { it.delete() }
        layers.forEachIndexed { i, layer -> File(dir, "layers/$i.conf").writeText(layer) }
        return dir.path
    }

    /**
     * Counts the lines that contain every one of the parts, not necessarily in order.
     */
    private fun Map<Double, List<String>>.count(t: Double, vararg parts: String) =
        getValue(t).count { l -> parts.all { it in l } }

    /**
     * On failure the message lists all of that time's lines, to show what was drawn instead.
     */
    private fun Map<Double, List<String>>.has(t: Double, vararg parts: String) =
        assertTrue(count(t, *parts) > 0, "$t: no ${parts.toList()} in\n${getValue(t).joinToString("\n")}")

    private fun Map<Double, List<String>>.hasNot(t: Double, vararg parts: String) =
        assertEquals(0, count(t, *parts), "$t: ${parts.toList()}")

    /**
     * The times fall before, inside and after the sample's objects' spans, so the has and hasNot
     * pairs below check both drawing and not drawing.
     */
    @Test
    fun `the sample demo's objects are drawn while active, where their curves put them`() {
        val f = render("demos/tutorial", 0.0, 1.0, 2.5, 5.5, 8.0)
        for (t in f.keys) {
            f.has(t, "balanced=true")
            f.has(t, "image size=64x64 source=(0.0,14.0,64.0,36.0) target=(0.0,0.0,1280.0,720.0)") // blit
            f.has(t, "drawVertexBuffer vertices=102 ") // text-path: 17 glyphs along the wave
            f.has(t, "vertexBuffer vertices=186 ") // svg-3d
            // Exactly one Multiply pass per time, fed by two full-size buffers.
            assertEquals(1, f.count(t, "filter Multiply", "source=1280x720,1280x720"), "$t")
        }
        // image repetitions riding the circle, limited pose
        assertEquals(listOf(1, 3, 5), listOf(0.0, 1.0, 8.0).map { f.count(it, "target=(-32.0,-16.0,64.0,64.0)") })
        f.has(0.0, "target=(-32.0,-16.0,64.0,64.0) at=(200.0,0.0) angle=-45.0")
        // text: the intro layer starts at 0.5, its title ends at 2.5; text-index picks the word
        f.has(1.0, "text=\"Intro\" at=(0.0,76.0)"); f.hasNot(2.5, "\"Intro\""); f.hasNot(0.0, "\"Intro\"")
        f.has(2.5, "text=\"one\""); f.has(5.5, "text=\"two\""); f.has(8.0, "text=\"three\"")
        // images parented to the title: x = repetition index, times the title's scale 2
        f.has(2.5, "target=(-32.0,-32.0,64.0,64.0) at=(2.0,-100.0)"); f.hasNot(1.0, "target=(-32.0,-32.0,64.0,64.0)")
        f.hasNot(8.0, "at=(4.0,-100.0)")
        // svg, 0 to 4, scale 0.5 growing to 1
        f.has(0.0, "shape contours=1 segments=4 bounds=(-100.0,-100.0,200.0,200.0)")
        // The size grows linearly from 200 at time 0 to 400 at 4, so at 2.5 it is 400 × (0.5 + 0.5
        // × 2.5 / 4) = 325.
        f.has(2.5, "shape contours=1 segments=4 bounds=(-162.5,-162.5,325.0,325.0)")
        f.hasNot(5.5, "bounds=(-100.0,-100.0") // (the square of the stars' svg)
        // svg-path of the wave, three times for 2 each, drawn from c0 to c1
        f.has(1.0, "contour segments=1 closed=false bounds=(-500.0,-57.735,555.701,115.47)")
        f.has(5.5, "contour segments=2 closed=false bounds=(-500.0,-57.735,798.95,193.377)")
        f.hasNot(8.0, "contour segments=2 closed=false bounds=(-500.0")
        // fft-path from 4, blend-path from 6
        f.has(5.5, "contour segments=32 closed=true"); f.hasNot(2.5, "contour segments=32")
        f.has(8.0, "contour segments=12 closed=false bounds=(-50.0,-50.0,100.0,100.0)"); f.hasNot(5.5, "segments=12")
        // svg on the wave, stationary pose, 2 to 8
        f.has(2.5, "contour segments=4 closed=false bounds=(71.191,290.579,48.162,48.162)")
        f.hasNot(1.0, "contour segments=4 closed=false"); f.hasNot(8.0, "segments=4 closed=false")
        // 3D: the layer camera turns with ry, camera objects (from 5) don't
        f.has(1.0, "vertexBuffer vertices=186 primitive=TRIANGLES at=(-248.687,180.0)")
        f.has(5.5, "vertexBuffer vertices=186 primitive=TRIANGLES at=(304.338,180.0) angle=180.0")
        f.has(8.0, "vertexBuffer vertices=186 primitive=TRIANGLES at=(-98.885,180.0)")
        f.has(1.0, "path segments=1 closed=false bounds=(-540.0,260.0,160.0,0.0)") // svg-path-3d, c1 at 0.2
        f.has(5.5, "path segments=4 closed=true bounds=(-540.0,60.0,200.0,200.0)")
        f.has(2.5, "vertexBuffer vertices=36 "); f.hasNot(5.5, "vertexBuffer vertices=36 primitive=TRIANGLES at=(0.0,0.0)") // mesh
        f.has(2.5, "paths n=6 "); f.hasNot(1.0, "paths n=6") // wireframe
        f.has(5.5, "vertexBufferInstances vertices=36 instances=16"); f.hasNot(2.5, "instances=16")
        f.has(5.5, "vertexBuffer vertices=36 primitive=TRIANGLES at=(80.0,0.0)") // child of the instances
        // text in a font, three alignments, and subtitles
        f.has(1.0, "text=\"Tutorial\" at=(-76.8,-116.0)"); f.has(2.5, "text=\"Layers of objects\"")
        f.has(5.5, "text=\"left\" at=(-500.0,184.0)"); f.has(8.0, "text=\"right\" at=(546.0,-9.0)")
        f.has(5.5, "text=\"This one shows from 5.5 to 8 seconds.\" at=(0.0,-300.0)"); f.hasNot(8.0, "This one")
        // shapes from the data set's stars, and circles from the positions and radii functions
        f.has(1.0, "bounds=(-440.0,110.0,80.0,80.0)"); f.hasNot(5.5, "bounds=(-440.0,110.0")
        f.has(5.5, "bounds=(-40.0,-190.0,80.0,80.0)"); f.has(8.0, "bounds=(360.0,110.0,80.0,80.0)")
        f.has(0.0, "circles n=3 bounds=(-320.0,-60.0,680.0,120.0)")
        f.has(1.0, "circles n=3 bounds=(-320.0,-60.0,680.0,184.147)")
    }

    @Test
    fun `images on a path take its place and pose (free, limited, stationary)`() {
        // anchor-x tells the objects apart; the circle is run clockwise from (200,0), so 1/8 is (141.4,-141.4)
        val o = "type = image, time = 0, duration = 10, assets = [\"images/dot.png\"], paths = [ring], position = on-path"
        // The image is 64 wide and its target's x is -64 × anchor-x. So anchor-x 0, 0.25, 0.5,
        // 0.75 and 1 show up as target x 0, -16, -32, -48 and -64.
        val f = render(demo("""
            paths { ring { path-asset = "shapes.svg", select-path = "circle" } }
            objects = [
              { $o, pose = free, fcurves { path-position = "M0.125", anchor-x = "M0" } }
              { $o, pose = limited, fcurves { path-position = "M0.125", anchor-x = "M0.25" } }
              { $o, pose = stationary, fcurves { path-position = "M0.125", anchor-x = "M0.5", path-scale = "M2" } }
              { $o, fcurves { path-position = "M-0.875", path-scale = "M2", anchor-x = "M0.75" } }
              { type = image, time = 0, duration = 10, assets = ["images/dot.png"], fcurves { anchor-x = "M1" },
                functions { transform = "paths('ring').pose(0.125)" } }
            ]
        """), 1.0)
        f.has(1.0, "target=(-64.0,", "at=(141.421,-141.421)") // the path's pose in an object's functions
        f.has(1.0, "target=(0.0,", "at=(141.421,-141.421) angle=45.0") // the contour's normal turned
        f.has(1.0, "target=(-16.0,", "at=(141.421,-141.421) angle=-42.5") // reflected, smoothly limited to 45
        // stationary: turned towards the look-ahead point (-135 degrees) about the path point, without path-scale
        f.has(1.0, "target=(-32.0,", "at=(199.902,6.244) angle=-133.211")
        // -0.875 wraps to 0.125, and path-scale 2 doubles (141.421,-141.421) to
        // (282.843,-282.843).
        f.has(1.0, "target=(-48.0,", "at=(282.843,-282.843) angle=45.0") // wrapped, scaled
    }

    @Test
    fun `a wireframe of one path reads its cut offsets at 0, text trims are clamped to the text`() {
        val dir = demo("""
            fonts { body { name = "fonts/default.otf", size = 32 } }
            objects = [
              { type = wireframe, time = 0, duration = 10, assets = ["face.obj"], fcurves { c1 = "M0 l2,1" }, functions { cut-offset-0 = "t" } }
              { type = text, time = 0, duration = 10, fonts = [body], texts = ["whole"], fcurves { c0 = "M-0.5", c1 = "M1.5" } }
              { type = text, time = 0, duration = 10, fonts = [body], texts = ["none"], fcurves { c0 = "M0.8", c1 = "M0.2" } }
            ]
        """)
        // A unit square of four vertices and one face. Its single path has four edges, so c1 at
        // 0.5 leaves the two segments asserted below.
        File(dir, "assets/face.obj").writeText("v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nf 1 2 3 4\n")
        val f = render(dir, 1.0)
        f.has(1.0, "paths n=1 segments=2 bounds=(0.0,0.0,1.0,1.0)") // offset 0: c1 at 0.5
        // c0 -0.5 and c1 1.5 keep the whole text, while c0 0.8 above c1 0.2 draws nothing at all.
        f.has(1.0, "text=\"whole\""); f.hasNot(1.0, "\"none\"") // c1 below c0 keeps nothing
    }

    @Test
    fun `path-index and asset-index are truncated and clamped to the lists`() {
        val p = "type = svg-path, time = 0, duration = 10, paths = [ring, wave]"
        val a = "type = image, time = 0, duration = 10, assets = [\"images/dot.png\", \"@overlay\"]"
        // The drawn lines come out in z-index order 0 to 4, which is the order of the expected
        // list below.
        val f = render(demo("""
            paths {
              ring { path-asset = "shapes.svg", select-path = "circle" }
              wave { path-asset = "shapes.svg", select-path = "wave" }
            }
            objects = [
              { $p, fcurves { path-index = "M7", z-index = "M0" } }
              { $p, fcurves { path-index = "M-3", z-index = "M1" } }
              { $p, fcurves { path-index = "M0.9", z-index = "M2" } }
              { $a, fcurves { asset-index = "M7", z-index = "M3" } }
              { $a, fcurves { asset-index = "M-3", z-index = "M4" } }
            ]
        """), 1.0)
        val drawn = f.getValue(1.0).filter { it.startsWith("contour") || it.startsWith("image") }.map { it.substringBefore(" at=") }
        // Index 7 clamps to the last entry (wave, then "@overlay", drawn as the full 1280x720
        // image), -3 clamps to the first, and 0.9 truncates to 0.
        assertEquals(listOf(
            "contour segments=2 closed=false bounds=(-500.0,-57.735,1000.0,207.735)",
            "contour segments=4 closed=true bounds=(-200.0,-200.0,400.0,400.0)",
            "contour segments=4 closed=true bounds=(-200.0,-200.0,400.0,400.0)",
            "image size=1280x720 source=(0.0,0.0,1280.0,720.0) target=(-640.0,-360.0,1280.0,720.0)",
            "image size=64x64 source=(0.0,0.0,64.0,64.0) target=(-32.0,-32.0,64.0,64.0)",
        ), drawn, drawn.joinToString("\n"))
    }

    @Test
    fun `fill, stroke and stroke weight come from the user's curves, the asset or both multiplied`() {
        val o = "type = svg, time = 0, duration = 10, assets = [\"shapes.svg\"]"
        val f = render(demo("""
            objects = [
              { $o, attributes { fill = user, stroke = asset, stroke-weight = modulate }, fcurves { fill-g = "M0.5", stroke-weight = "M3" } }
              { $o, attributes { fill = modulate, stroke = user }, fcurves { fill-r = "M0.5", stroke-b = "M1", z-index = "M1" } }
            ]
        """), 1.0, style = true)
        // Each object draws the circle twice, once filled without stroke and once stroked without
        // fill. That gives four entries for two objects.
        val circle = f.getValue(1.0).filter { "bounds=(-200.0,-200.0,400.0,400.0)" in it }.map { it.substringAfter(") ").substringBefore(" at=") }
        // With fill = user, the set fill-g 0.5 joins 1.0 for the other channels. The modulated
        // weight 12.0 is the curve's 3 times the asset's stroke weight.
        assertEquals(listOf(
            "fill=rgba(1.0,0.5,1.0,1.0) stroke=null weight=0.0", "fill=null stroke=rgba(1.0,1.0,1.0,1.0) weight=12.0",
            "fill=rgba(0.439,0.251,0.251,1.0) stroke=null weight=0.0", "fill=null stroke=rgba(0.0,0.0,1.0,1.0) weight=1.0",
        ), circle)
        // the wave has no fill and the star no stroke: transparent from the asset, weight 1 under the curve's 3
        f.has(1.0, "shape contours=1 segments=2", "fill=rgba(0.0,0.0,0.0,0.0)")
        f.has(1.0, "contour segments=10", "stroke=rgba(0.0,0.0,0.0,0.0) weight=3.0")
    }

    @Test
    fun `a multiply layer multiplies each target's objects into that target, a normal layer draws straight`() {
        val o = "type = image, assets = [\"images/dot.png\"]"
        val dir = demo("""
            blend { mode = multiply }
            objects = [
              { $o, time = 0, duration = 2 }
              { $o, time = 1, duration = 2, target = overlay, fcurves { x = "M5" } }
            ]
        """, """z-index = 1, objects = [ { $o, time = 0, duration = 10, fcurves { x = "M9" } } ]""")
        // the product goes through the target's "-resolved" buffer, which the sample has for "layer" only
        File(dir, "post/targets.conf").appendText("targets.overlay-resolved { order = 11 }\n")
        val f = render(dir, 0.5, 1.5, 2.5)
        val x = "image size=64x64 source=(0.0,0.0,64.0,64.0) target=(-32.0,-32.0,64.0,64.0) at=("
        val m = "filter Multiply clip=false source=1280x720,1280x720 target=1280x720"
        // At 0.5 only the first object is active, at 1.5 both, and at 2.5 only the overlay one.
        // Each multiply-layer object is followed by its Multiply pass, and the second layer's
        // object at x 9 comes after them without one.
        assertEquals(listOf(
            listOf("${x}0.0,0.0) angle=0.0", m, "${x}9.0,0.0) angle=0.0", "balanced=true"),
            listOf("${x}0.0,0.0) angle=0.0", m, "${x}5.0,0.0) angle=0.0", m, "${x}9.0,0.0) angle=0.0", "balanced=true"),
            listOf("${x}5.0,0.0) angle=0.0", m, "${x}9.0,0.0) angle=0.0", "balanced=true"),
        ), f.values.map { l -> l.filter { it.isNotEmpty() } })
    }

    @Test
    fun `camera objects take over from the layer camera while active, the latest started first`() {
        val f = render(demo("""
            camera { type = perspective, fcurves { x = "M100" } }
            objects = [
              { type = camera, camera-type = ortho, time = 2, duration = 4, fcurves { x = "M300" } }
              { type = camera, camera-type = perspective, time = 4, duration = 4, fcurves { x = "M500" } }
              { type = mesh, time = 0, duration = 10, assets = ["mesh.obj"] }
            ]
        """), 1.0, 3.0, 5.0, 8.0)
        // At 1 only the layer camera applies. At 3 the ortho camera does. At 5 both objects are
        // active and the one started at 4 wins. At 8 that camera's span from 4 to 8 has ended, so
        // the layer camera returns.
        assertEquals(listOf("(-100.0,0.0)", "(300.0,0.0)", "(500.0,0.0)", "(-100.0,0.0)"),
            f.values.map { l -> l.single { it.startsWith("vertexBuffer") }.substringAfter("at=").substringBefore(" ") })
    }
}
