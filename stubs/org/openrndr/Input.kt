// Stands in for OPENRNDR's keyboard and mouse input, which can't be had here: the stdin host triggers these events.
package org.openrndr

import org.openrndr.events.Event
import org.openrndr.math.Vector2

const val KEY_SPACEBAR = 32
const val KEY_ESCAPE = 256
const val KEY_TAB = 258
const val KEY_ARROW_RIGHT = 262
const val KEY_ARROW_LEFT = 263
const val KEY_ARROW_DOWN = 264
const val KEY_ARROW_UP = 265
const val KEY_HOME = 268

enum class KeyModifier { SHIFT, CTRL, ALT }

/** [key] is a KEY_ constant or, for a letter, its upper case code; [name] is e.g. "space", "arrow-left" or "a". */
class KeyEvent(val key: Int, val name: String, val modifiers: Set<KeyModifier>)

data class CharacterEvent(val character: Char, val modifiers: Set<KeyModifier>)

class MouseEvent(val position: Vector2, val rotation: Vector2, val modifiers: Set<KeyModifier>) {
    val propagationCancelled = false
}

class Keyboard {
    val character = Event<CharacterEvent>("character")
    val keyDown = Event<KeyEvent>("key-down")
    val keyUp = Event<KeyEvent>("key-up")
    val keyRepeat = Event<KeyEvent>("key-repeat")
}

class Mouse {
    var position = Vector2.ZERO
    val moved = Event<MouseEvent>("mouse-moved")
    val buttonDown = Event<MouseEvent>("mouse-button-down")
    val dragged = Event<MouseEvent>("mouse-dragged")
    val buttonUp = Event<MouseEvent>("mouse-button-up")
    val scrolled = Event<MouseEvent>("mouse-scrolled")
}
