/*
 * Plays the same three-panel lip-sync timelines with 512-pixel panels and a different image set.
 * The program clock is shifted back by 32.74 seconds before each lookup. Each timeline file holds
 * tab-separated start times and mouth-shape keys. Every frame, each panel finds the entry whose
 * interval contains the shifted time, draws its key and its image scaled to 512 by 512, then moves
 * one panel to the right.
 */
package lab

import java.io.File
import org.openrndr.application
import org.openrndr.draw.loadImage
import org.openrndr.ffmpeg.ScreenRecorder

fun main() {
    application {
        configure {
            width = 512*3
            height = 512
        }
        program {

            // Parsing throws at startup on any line that lacks a tab or has a non-numeric first
            // field.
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


            // Recording ends after 262 seconds, measured on the unshifted program clock.
            extend(ScreenRecorder()) {
                maximumDuration = 262.0
            }

            val images = mapOf(
                "A" to loadImage("demos/opera/assets/images/act-3/harry/01.png"),
                "B" to loadImage("demos/opera/assets/images/act-3/harry/02.png"),
                "C" to loadImage("demos/opera/assets/images/act-3/harry/03.png"),
                "D" to loadImage("demos/opera/assets/images/act-3/harry/04.png"),
                "E" to loadImage("demos/opera/assets/images/act-3/harry/05.png"),
                "F" to loadImage("demos/opera/assets/images/act-3/harry/06.png"),
                "G" to loadImage("demos/opera/assets/images/act-3/harry/07.png"),
                "H" to loadImage("demos/opera/assets/images/act-3/harry/08.png"),
                "X" to loadImage("demos/opera/assets/images/act-3/harry/09.png"),
            )

            extend {
                // Shadows the program clock for this frame. For the first 32.74 seconds the value
                // is negative, so no interval matches and the panels stay blank until it reaches
                // the first listed time.
                val seconds = this.seconds - 32.74
                // An entry is shown while the shifted time lies in [its time, next time). At
                // program time 33.5 the shifted time is 0.76, which selects an entry at 0.7
                // followed by one at 1.2. The final entry never gets a partner, so it is not
                // drawn.
                for (sync in syncs.windowed(2, 1)) {
                    if (sync[0].first <= seconds && sync[1].first > seconds) {
                        drawer.text(sync[0].second, width/2.0, height/2.0)
                        // Scaling to the panel size keeps every image inside its 512-pixel column
                        // whatever its source dimensions.
                        drawer.image(images[sync[0].second]!!, 0.0, 0.0, 512.0, 512.0)
                    }
                }

                drawer.translate(512.0, 0.0)
                for (sync in syncs2.windowed(2, 1)) {
                    if (sync[0].first <= seconds && sync[1].first > seconds) {
                        drawer.text(sync[0].second, width/2.0, height/2.0)
                        drawer.image(images[sync[0].second]!!, 0.0, 0.0, 512.0, 512.0)
                    }
                }

                // This second shift adds to the first, so the third panel starts at x = 1024.
                drawer.translate(512.0, 0.0)

                for (sync in syncs3.windowed(2, 1)) {
                    if (sync[0].first <= seconds && sync[1].first > seconds) {
                        drawer.text(sync[0].second, width/2.0, height/2.0)
                        drawer.image(images[sync[0].second]!!, 0.0, 0.0, 512.0, 512.0)
                    }
                }
            }

        }
    }
}
