/*
 * Checks the model's HOCON loaders on files written into a JUnit temporary directory. One case
 * checks that Post.resolve turns a `times` list and a data-set selector into separate objects. The
 * other checks that every loader, given a file that does not exist, throws an
 * IllegalArgumentException whose message holds the directory's absolute path.
 */
package demo.model

import demo.model.post.Post
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class FilesTest {
    @TempDir
    lateinit var dir: File

    /**
     * Writes text to a file of that name directly in the temporary directory and returns the file,
     * so each case builds its input inline.
     */
    private fun file(name: String, text: String) = File(dir, name).apply { writeText(text) }

    @Test
    fun `Post resolve expands times and selectors of its objects`() {
        // Resolve's lookup returns null for unknown names; "stars" yields two items, each a `get`
        // function on a map, so selector expressions read fields such as frame.time through it.
        val post = Post.loadFromHocon(file("post.conf", """
            pipelines = [p]
            pipeline-definitions { p { objects = [
              { effect = bloom, times = [1, 3], durations = [0.5] }
              { effect = hash, selector { from = "stars", time = "frame.time", id = "'s-' + frame.name", effect = "'glow'", fcurves { r = "'M' + frame.time" } } }
            ] } }
        """)).resolve { n -> // a data set's items are name lookups, as DatasetLoader gives them
            if (n == "stars") listOf("a" to 2.0, "b" to 4.0).map { (name, time) -> mapOf("name" to name, "time" to time)::get } else null }
        val objects = post.pipelineDefinitions.getValue("p").objects
        assertEquals(listOf(null, null, "s-a", "s-b"), objects.map { it.id })
        assertEquals(listOf(1.0, 3.0, 2.0, 4.0), objects.map { it.time })
        assertEquals(listOf("bloom", "bloom", "glow", "glow"), objects.map { it.effect })
        // Two times but one duration: the second copy gets 0.0, while selector objects leave
        // duration null.
        assertEquals(listOf(0.5, 0.0, null, null), objects.map { it.duration })
        // The fcurve expression concatenates onto the Double 4.0, giving "M4.0" rather than "M4".
        assertEquals(mapOf("r" to "M4.0"), objects[3].fcurves)
        // The second of two selected items gets index ti 1.0 and count tn 2.0, both as Doubles.
        assertEquals(mapOf("ti" to 1.0, "tn" to 2.0), objects[3].constants)
    }

    @Test
    fun `the model's files fail on a missing file with its path`() {
        val missing = File(dir, "missing.conf")
        // One lambda per loader, so a single loop covers all five model files with the same
        // missing path.
        val loads = listOf<(File) -> Any>({ Layer.loadFromHocon(it) }, { Post.loadFromHocon(it) },
            { PaintStyle.loadFromHocon(it) }, { Targets.loadFromHocon(it) }, { Demo.loadFromHocon(it) })
        loads.forEach { load ->
            val e = assertFailsWith<IllegalArgumentException> { load(missing) }
            assertEquals(true, e.message!!.contains(dir.absolutePath), e.message)
        }
    }
}
