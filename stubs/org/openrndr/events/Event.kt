// Stands in for OPENRNDR's org.openrndr.events, which can't be had here.
package org.openrndr.events

/** Listeners are called in the order they listened, on the thread that triggers. */
class Event<T>(val name: String = "<nameless-event>") {
    private val listeners = mutableListOf<(T) -> Unit>()

    fun listen(listener: (T) -> Unit) {
        listeners += listener
    }

    fun trigger(message: T) {
        for (listener in listeners.toList()) listener(message)
    }
}

/** Listens to every event of the list with one listener. */
fun <T> List<Event<T>>.listen(listener: (T) -> Unit) = forEach { it.listen(listener) }
