// Stands in for ORX's orx-camera Camera2D, which can't be had here.
package org.openrndr.extra.camera

import org.openrndr.Extension
import org.openrndr.Program
import org.openrndr.draw.Drawer
import org.openrndr.math.Matrix44
import org.openrndr.math.Vector2
import org.openrndr.math.transforms.buildTransform
import kotlin.math.pow

/** A 2D view: dragging pans it, scrolling zooms it around the mouse; it is set as the drawer's view each frame. */
class Camera2D : Extension {
    override var enabled = true
    var view = Matrix44.IDENTITY
    private var last = Vector2.ZERO

    override fun setup(program: Program) {
        program.mouse.buttonDown.listen { last = it.position }
        program.mouse.dragged.listen {
            if (!it.propagationCancelled) {
                view = buildTransform { translate(it.position - last) } * view
            }
            last = it.position
        }
        program.mouse.scrolled.listen {
            if (!it.propagationCancelled) {
                val p = it.position
                view = buildTransform {
                    translate(p)
                    scale(1.1.pow(it.rotation.y))
                    translate(-p)
                } * view
            }
        }
    }

    override fun beforeDraw(drawer: Drawer, program: Program) {
        drawer.view = view
    }
}
