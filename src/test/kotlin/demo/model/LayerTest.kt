/*
 * Checks how Layer.resolve turns one layer file into its objects. It covers prototype stacking,
 * the expansion of times, repetitions and selectors into several objects with their index
 * constants, and wildcard asset lists. Each case writes its HOCON text into layers/layer.conf
 * under a temporary directory. It then loads that file and resolves it against a Demo rooted at
 * that directory, plus a context lookup that by default knows no name.
 */
package demo.model

import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LayerTest {
    @TempDir
    lateinit var dir: File

    /**
     * The layer file sits in a layers subfolder and the Demo's dataBase is the temporary directory
     * itself, so asset paths resolve against files the wildcard case creates under dir/assets.
     */
    private fun resolve(text: String, context: (String) -> Any? = { null }): List<Layer.Object> {
        val file = File(dir, "layers/layer.conf").apply { parentFile.mkdirs(); writeText(text) }
        return Layer.loadFromHocon(file).resolve(Demo(dataBase = dir), context).objects
    }

    /**
     * For each object, the values of the named constants in the given order, null where a constant
     * is absent.
     */
    private fun List<Layer.Object>.constants(vararg names: String) = map { o -> names.map { o.constants[it] } }

    @Test
    fun `resolve stacks the default, the star prototype, the named prototypes in order and the object`() {
        // Later entries override earlier ones key by key. Here a comes only from "*", b from p, c
        // from q and d from the object, while p's duration 3 overrides the star's 2.
        val o = resolve("""
            prototypes {
              "*" { duration = 2, target = overlay, fcurves { a = M1, b = M1, c = M1, d = M1 } }
              p { duration = 3, fcurves { b = M2, c = M2, d = M2 } }
              q { fcurves { c = M3, d = M3 }, text-align = left }
            }
            objects = [ { prototype = "p q", type = text, fcurves { d = M4 } } ]
        """).single()
        assertEquals(mapOf("a" to "M1", "b" to "M2", "c" to "M3", "d" to "M4"), o.fcurves)
        assertEquals(listOf(3.0, "overlay", Layer.Object.TextAlign.LEFT), listOf(o.duration, o.target, o.textAlign))
        // from the default object
        assertEquals(listOf(Layer.Object.ObjectType.TEXT, Layer.Position.ABSOLUTE, 0.0, 1.0), listOf(o.type, o.position, o.time, o.speed))
    }

    @Test
    fun `times expand with durations, t ti tt tn constants and the layer's time`() {
        val objects = resolve("""
            time = 10
            objects = [ { time = 1, times = [0, 2, 4], durations = [5, 6], duration = 7 } ]
        """)
        // The layer time 10 is added to the object's time 1 and to each offset: 11, 13, 15.
        // Durations are used in turn, then the plain duration 7 once they run out.
        assertEquals(listOf(11.0, 13.0, 15.0), objects.map { it.time })
        assertEquals(listOf(5.0, 6.0, 7.0), objects.map { it.duration })
        // t is the absolute time, ti the index, tn the count of 3, and tt is ti / (tn - 1): 0,
        // 0.5, 1.
        assertEquals(listOf(listOf(11.0, 0.0, 0.0, 3.0), listOf(13.0, 1.0, 0.5, 3.0), listOf(15.0, 2.0, 1.0, 3.0)),
            objects.constants("t", "ti", "tt", "tn"))
    }

    @Test
    fun `repetitions expand with ri rt rn, offset and speed curves, and ids filled from constants`() {
        val objects = resolve("""
            objects = [ {
              id = "dot-{row}", parent-id = "p-{part}", constants { value-row = 2, value-part = 1 }, time = 1
              repetitions { count = 4, offset = "M0 l1,3", speed = "M1 l1,1" }
            } ]
        """)
        // The curves are read at rt = ri / (rn - 1), that is 0, 1/3, 2/3, 1. The offset M0 l1,3
        // gives 0, 1, 2, 3 added to time 1, and the speed M1 l1,1 gives 1 + rt.
        assertEquals(listOf(1.0, 2.0, 3.0, 4.0), objects.map { it.time })
        listOf(1.0, 4 / 3.0, 5 / 3.0, 2.0).zip(objects) { speed, o -> assertEquals(speed, o.speed!!, 1e-9) }
        assertEquals(listOf(listOf(0.0, 0.0, 4.0), listOf(1.0, 1 / 3.0, 4.0)), objects.take(2).constants("ri", "rt", "rn"))
        // {row} and {part} are filled from the value-row and value-part constants and printed as
        // Doubles. All four copies share the same pair, so the set has one element.
        assertEquals(setOf("dot-2.0" to "p-1.0"), objects.map { it.id to it.parentId }.toSet())
        // A slope of -1 takes the speed from 1 to 0 at the last repetition, which resolve rejects
        // with this message.
        val e = assertFailsWith<IllegalArgumentException> { resolve("objects = [ { repetitions { count = 2, speed = \"M1 l1,-1\" } } ]") }
        assertEquals("speed must be larger than 0.0. M1 l1,-1", e.message)
    }

    @Test
    fun `a selector makes one object per item of a list from the context, reading f names`() {
        val stars = mapOf("list" to listOf(
            mapOf("name" to "a", "time" to 1, "x" to 5),
            mapOf("name" to "b", "time" to 3, "x" to -5)))
        // from is a dotted path, so "stars.list" looks up "stars" in the context and then its
        // "list" entry. Each item, named f, gives one object whose own fcurves are merged with the
        // selector's.
        val objects = resolve("""objects = [ { type = svg, duration = 9, fcurves { y = M1 }, selector {
            from = "stars.list", time = "f.time", id = "'star-' + f.name", fcurves { x = "'M' + f.x" } } } ]""") { if (it == "stars") stars else null }
        assertEquals(listOf("star-a", "star-b"), objects.map { it.id })
        assertEquals(listOf(1.0, 3.0), objects.map { it.time })
        assertEquals(listOf(mapOf("y" to "M1", "x" to "M5.0"), mapOf("y" to "M1", "x" to "M-5.0")), objects.map { it.fcurves })
        assertEquals(listOf(listOf(0.0, 2.0), listOf(1.0, 2.0)), objects.constants("ti", "tn"))
        // Each object keeps its source item as frame, in list order.
        assertEquals<Any?>(stars["list"], objects.map { it.frame })
    }

    @Test
    fun `wildcard assets expand to the sorted files below assets`() {
        File(dir, "assets/images").mkdirs()
        // The pattern matches a.PNG as well as b.png, but not c.jpg.
        listOf("b.png", "a.PNG", "c.jpg").forEach { File(dir, "assets/images/$it").writeText("") }
        val o = resolve("""objects = [ { assets = ["images/*.png", "x.svg"] } ]""").single()
        // Matches are sorted by name and keep the prefix below assets. A plain name is kept as
        // given even though no such file exists.
        assertEquals(listOf("images/a.PNG", "images/b.png", "x.svg"), o.assets)
    }
}
