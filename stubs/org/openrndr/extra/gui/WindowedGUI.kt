// Stands in for ORX's orx-gui, which can't be had here: no window, it only keeps what was added.
package org.openrndr.extra.gui

import org.openrndr.Extension

class WindowedGUI : Extension {
    override var enabled = true
    val objects = mutableListOf<Any>()

    fun <T : Any> add(objectWithParameters: T): T = objectWithParameters.also { objects += it }
}
