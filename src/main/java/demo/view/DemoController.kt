/*
 * Connects an OPENRNDR program's mouse and keyboard input to audio playback of a demo. Listeners
 * are registered only by setupInteractions. Clicks and drags on the timeline seek the channel, and
 * keys change pitch and volume, move the cue point and pause or resume. The cue point is kept in
 * timeline units, which are channel seconds multiplied by demo.timeScale, so every seek divides by
 * timeScale. Stepping between objects relies on the two lookup functions supplied by the caller.
 */
package demo.view

import audio.Channel
import audio.VorbisChannel
import demo.model.Demo
import io.github.oshai.kotlinlogging.KotlinLogging
import org.openrndr.KEY_ARROW_DOWN
import org.openrndr.KEY_ARROW_LEFT
import org.openrndr.KEY_ARROW_RIGHT
import org.openrndr.KEY_ARROW_UP
import org.openrndr.KEY_HOME
import org.openrndr.KEY_SPACEBAR
import org.openrndr.KEY_TAB
import org.openrndr.KeyModifier
import org.openrndr.Program
import org.openrndr.events.Event
import org.openrndr.events.listen

private val logger = KotlinLogging.logger {}

/**
 * Controls demo playback.
 * Used to enable demo playback functions and keyboard shortcuts
 */
class DemoController(val program: Program,
                     val demo: Demo,
                     var channel: Channel) {
    /**
     * In timeline units (channel seconds times demo.timeScale), not in channel seconds.
     */
    var cuePoint: Double = 0.0
    var enableUI: Boolean = false
    var pitch = 1.0
    var volume = 1.0

    /**
     * Given the cue point, these return the next or previous object time, with -1.0 meaning none;
     * the defaults always return -1.0, so the arrow keys do nothing until a caller replaces them.
     */
    var nextLayerObjectTime: (Double) -> Double = { -1.0 }
    var previousLayerObjectTime: (Double) -> Double = { -1.0 }

    /**
     * Only the 'f' key flips this.
     */
    var followPlayhead: Boolean = false
        private set

    /**
     * Fired by the 'c' key; listeners decide how to centre the view.
     */
    val centerPlayheadRequested = Event<Unit>("center-requested")

    fun setupInteractions(program: Program) {

        listOf(program.mouse.dragged, program.mouse.buttonDown).listen {
            // Ignores events already consumed by another handler and any press with ALT held.
            if (!it.propagationCancelled && !it.modifiers.contains(KeyModifier.ALT)) {
                // The timeline starts at x 200 and spans width minus 210 pixels; with width 1210,
                // duration 100 and timeScale 1 this gives 10 pixels per unit, so x 250 maps to
                // time 5, and clicks left of 200 clamp to 0.
                val timescale = (program.width - 210) / (demo.duration * demo.timeScale)
                val time = ((it.position.x - 200.0) / timescale).coerceAtLeast(0.0)
                // A shift-click also stores the clicked time as the cue point.
                if (it.modifiers.contains(KeyModifier.SHIFT)) {
                    cuePoint = time
                    logger.info { "setting cue point to ${time / demo.timeScale}" }
                }
                channel.position = time / demo.timeScale
            }
        }

        program.keyboard.character.listen {
            when {
                it.character == 'q' -> {
                    // Pitch is stored, so repeated presses compound: 1.0, then 0.5, then 0.25.
                    pitch /= 2.0
                    channel.pitch = pitch
                }
                it.character == 'w' -> {
                    pitch *= 2.0
                    channel.pitch = pitch
                }
                it.character == 'm' -> {
                    // Starting from 1.0 this toggles between mute and full volume.
                    volume = 1.0 - volume
                    channel.volume = volume
                }
                it.character == 'c' -> {
                    centerPlayheadRequested.trigger(Unit)
                }
                it.character == 'f' -> {
                    followPlayhead = !followPlayhead
                }
            }
        }

        // Held arrow keys keep stepping through objects; the keyDown handler below covers the
        // first press.
        program.keyboard.keyRepeat.listen {
            when(it.key) {
                KEY_ARROW_RIGHT -> {
                  val nt = this.nextLayerObjectTime(cuePoint)
                  if (nt != -1.0) {
                      cuePoint = nt
                      channel.position = cuePoint / demo.timeScale
                  }
                }
                KEY_ARROW_LEFT -> {
                    val nt = this.previousLayerObjectTime(cuePoint)
                    if (nt != -1.0) {
                        cuePoint = nt
                        channel.position = cuePoint / demo.timeScale
                    }
                }
            }
        }

        program.keyboard.keyDown.listen {
            when (it.key) {
                KEY_SPACEBAR -> pause()
                KEY_HOME -> channel.position = 0.0
                // Converts the channel position back into timeline units before storing it.
                KEY_ARROW_DOWN -> {cuePoint = position() * demo.timeScale; logger.info { "setting cue point to ${cuePoint / demo.timeScale}"}}
                KEY_ARROW_UP -> channel.position = cuePoint / demo.timeScale
                KEY_ARROW_RIGHT -> {
                    val nt = this.nextLayerObjectTime(cuePoint)
                    if (nt != -1.0) {
                        cuePoint = nt
                        channel.position = cuePoint / demo.timeScale
                    }
                }
                KEY_ARROW_LEFT -> {
                    val nt = this.previousLayerObjectTime(cuePoint)
                    if (nt != -1.0) {
                        cuePoint = nt
                        channel.position = cuePoint / demo.timeScale
                    }
                }
                KEY_TAB -> enableUI = !enableUI
            }
        }
    }

    fun setPosition(time: Double) {
        channel.position = time / demo.timeScale
    }

    fun position(): Double {
        return channel.position
    }

    fun jumpToCuePoint() {
        channel.position = cuePoint / demo.timeScale
    }

    fun pause() {

        // Reads the paused flag from VorbisChannel, so the channel must be a VorbisChannel here.
        val c = channel as VorbisChannel
        if (!c.paused) {
            channel.pause()
        } else {
            channel.resume()
        }
    }

    fun resume() {

        channel.resume()
    }

    fun error() {
        channel.pause()
    }
    fun clearError() {
    }


}
