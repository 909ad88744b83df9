// Stands in for ORX's orx-gui, which can't be had here: no window, it keeps nothing.
package org.openrndr.extra.gui

import org.openrndr.Extension

class WindowedGUI : Extension {
    override var enabled = true

    fun add(objectWithParameters: Any) {}
}
