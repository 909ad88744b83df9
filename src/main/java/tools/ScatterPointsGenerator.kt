/*
 * Builds 100 frames of scattered points inside the 1280x720 drawer bounds, gives every point
 * radius 10, and writes them as CBOR before the empty draw loop starts.
 */
package tools

import java.io.File
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.encodeToByteArray
import org.openrndr.application
import org.openrndr.extra.noise.scatter

fun main() = application {
    configure {
        width = 1280
        height = 720
    }
    program {
        val frames = List(100) {
            val pts = drawer.bounds.scatter(20.0)
            CircleData(pts, pts.map { 10.0 })
        }
        // The relative path resolves against the working directory.
        File("scatter-frames.cbor")
            .writeBytes(Cbor.encodeToByteArray(frames))

        extend {

        }
    }


}
