// Stands in for ORX's orx-fx Post extension, which can't be had here: the hook runs, nothing is drawn.
package org.openrndr.extra.fx

import org.openrndr.Extension
import org.openrndr.Program
import org.openrndr.draw.ColorBuffer
import org.openrndr.draw.Drawer
import org.openrndr.draw.RenderTarget
import org.openrndr.draw.colorBuffer
import org.openrndr.draw.isolated
import org.openrndr.draw.renderTarget

/** Draws the frame into [input], runs the [post] hook from input to output every frame, shows the output. */
class Post : Extension {
    override var enabled = true
    private var hook: ((ColorBuffer, ColorBuffer) -> Unit)? = null
    private lateinit var target: RenderTarget
    private lateinit var output: ColorBuffer

    /** Scratch buffers of the program's size, made on first use. */
    val intermediate = Intermediate()

    inner class Intermediate {
        private val buffers = mutableListOf<ColorBuffer>()
        operator fun get(index: Int): ColorBuffer {
            while (buffers.size <= index) buffers += colorBuffer(output.width, output.height)
            return buffers[index]
        }
    }

    fun post(function: (input: ColorBuffer, output: ColorBuffer) -> Unit) {
        hook = function
    }

    override fun setup(program: Program) {
        target = renderTarget(program.width, program.height) { colorBuffer() }
        output = colorBuffer(program.width, program.height)
    }

    override fun beforeDraw(drawer: Drawer, program: Program) {
        target.bind()
    }

    override fun afterDraw(drawer: Drawer, program: Program) {
        target.unbind()
        val input = target.colorBuffer(0)
        hook?.invoke(input, output) ?: input.copyTo(output)
        drawer.isolated {
            defaults()
            image(output)
        }
    }
}
