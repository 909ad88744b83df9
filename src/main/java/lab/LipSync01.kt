/*
 * Plays back three lip-sync timelines side by side and records the window to video. Each timeline
 * is a list of start times in seconds paired with a mouth-shape key. Every frame, each timeline
 * finds the entry active at the program clock and draws its key as text and its matching image. It
 * then shifts the drawing origin 408 pixels right for the next timeline.
 */
package lab

import java.io.File
import org.openrndr.application
import org.openrndr.draw.loadImage
import org.openrndr.ffmpeg.ScreenRecorder

fun main() {
    application {
        configure {
            width = 1224
            height = 334
        }
        program {

            // Each line must read "time<TAB>key". A line with no tab or a non-numeric time throws
            // at startup, and all three files are parsed before any drawing starts.
            val syncs = File("demos/opera/lipsync.txt").readLines().map {
                val tokens = it.split("\t")
                tokens[0].toDouble() to tokens[1]
            }

            val syncs2 = File("demos/opera/lipsync2-phonetic.txt").readLines().map {
                val tokens = it.split("\t")
                tokens[0].toDouble() to tokens[1]
            }

            val syncs3 = File("demos/opera/lipsync2-pocket.txt").readLines().map {
                val tokens = it.split("\t")
                tokens[0].toDouble() to tokens[1]
            }


            // Recording stops after 262 seconds of program time.
            extend(ScreenRecorder()) {
                maximumDuration = 262.0
            }

            val images = mapOf(
                "A" to loadImage("demos/opera/images/lisa-A.png"),
                "B" to loadImage("demos/opera/images/lisa-B.png"),
                "C" to loadImage("demos/opera/images/lisa-C.png"),
                "D" to loadImage("demos/opera/images/lisa-D.png"),
                "E" to loadImage("demos/opera/images/lisa-E.png"),
                "F" to loadImage("demos/opera/images/lisa-F.png"),
                "G" to loadImage("demos/opera/images/lisa-G.png"),
                "H" to loadImage("demos/opera/images/lisa-H.png"),
                "X" to loadImage("demos/opera/images/lisa-X.png"),
            )
            extend {

               // Consecutive pairs give each entry an end time: with entries 0.5 A and 0.9 B, at
               // 0.7 seconds A is drawn. The last entry has no successor, so it is never drawn. A
               // key absent from images fails the !! lookup.
               for (sync in syncs.windowed(2, 1)) {
                   if (sync[0].first <= seconds && sync[1].first > seconds) {
                       drawer.text(sync[0].second, width/2.0, height/2.0)
                       drawer.image(images[sync[0].second]!!)
                   }
               }

                // Translations add up within the frame, so after the second call the third
                // timeline sits at x = 816.
                drawer.translate(408.0, 0.0)

               for (sync in syncs2.windowed(2, 1)) {
                   if (sync[0].first <= seconds && sync[1].first > seconds) {
                       drawer.text(sync[0].second, width/2.0, height/2.0)
                       drawer.image(images[sync[0].second]!!)
                   }
               }

                drawer.translate(408.0, 0.0)

                for (sync in syncs3.windowed(2, 1)) {
                    if (sync[0].first <= seconds && sync[1].first > seconds) {
                        drawer.text(sync[0].second, width/2.0, height/2.0)
                        drawer.image(images[sync[0].second]!!)
                    }
                }
            }

        }
    }
}
