/*
 * Runs the main of tools.ScatterPointsGeneratorKt through run and decodes the scatter-frames.cbor
 * it leaves as a CBOR list of CircleData frames. It then checks the frame count, the radii and the
 * 1280 by 720 bounds, and checks the 20 unit minimum spacing in the first frame only.
 */
package tools

import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.decodeFromByteArray
import org.junit.jupiter.api.Test
import run

class ScatterPointsGeneratorTest {
    @Test
    fun `ScatterPointsGenerator writes 100 frames of points 20 apart with radius 10`() {
        val file = File("scatter-frames.cbor")
        file.delete()
        run("tools.ScatterPointsGeneratorKt")
        val frames = Cbor.decodeFromByteArray<List<CircleData>>(file.readBytes())
        file.delete()
        assertEquals(100, frames.size)
        for (f in frames) {
            assertTrue(f.positions.size > 500 && f.radii == f.positions.map { 10.0 })
            assertTrue(f.positions.all { it.x in 0.0..1280.0 && it.y in 0.0..720.0 })
        }
        val p = frames[0].positions
        assertTrue(p.indices.all { i -> (i + 1 until p.size).all { p[i].distanceTo(p[it]) >= 20.0 } })
    }
}
