// Stands in for ORX's orx-compositor, which can't be had here: layers run their draw blocks and filters, nothing is drawn.
package org.openrndr.extra.compositor

import org.openrndr.color.ColorRGBa
import org.openrndr.draw.ColorBuffer
import org.openrndr.draw.Drawer
import org.openrndr.draw.Filter
import org.openrndr.draw.RenderTarget
import org.openrndr.draw.colorBuffer
import org.openrndr.draw.isolatedWithTarget
import org.openrndr.draw.renderTarget

/** One layer: its draw blocks, then its child layers on top, then its post filters, into its own target. */
class Layer internal constructor() {
    internal val children = mutableListOf<Layer>()
    internal val drawFunctions = mutableListOf<() -> Unit>()
    internal val postFilters = mutableListOf<Pair<Filter, Filter.() -> Unit>>()
    internal var blendFilter: Pair<Filter, Filter.() -> Unit>? = null
    private var target: RenderTarget? = null

    /** The layer's last rendered image. */
    val result: ColorBuffer get() = target!!.colorBuffer(0)

    internal fun render(drawer: Drawer) {
        val w = RenderTarget.active.width
        val h = RenderTarget.active.height
        if (target?.width != w || target?.height != h) {
            target = renderTarget(w, h) { colorBuffer() }
        }
        drawer.isolatedWithTarget(target!!) {
            clear(ColorRGBa.TRANSPARENT)
            drawFunctions.forEach { it() }
        }
        for (child in children) {
            child.render(drawer)
            val blend = child.blendFilter
            if (blend == null) {
                drawer.isolatedWithTarget(target!!) { image(child.result) }
            } else {
                blend.first.(blend.second)()
                blend.first.apply(arrayOf(result, child.result), result)
            }
        }
        for ((filter, configure) in postFilters) {
            filter.configure()
            filter.apply(result, result)
        }
    }
}

/** The root of a layer tree; [draw] renders every layer and shows the root's result. */
class Composite internal constructor(val root: Layer) {
    val result: ColorBuffer get() = root.result

    fun draw(drawer: Drawer) {
        root.render(drawer)
        drawer.image(root.result)
    }
}

fun compose(function: Layer.() -> Unit) = Composite(Layer().apply(function))

fun Layer.layer(function: Layer.() -> Unit): Layer = Layer().apply(function).also { children += it }

fun Layer.draw(function: () -> Unit) {
    drawFunctions += function
}

@Suppress("UNCHECKED_CAST")
fun <F : Filter> Layer.post(filter: F, configure: F.() -> Unit = {}): F =
    filter.also { postFilters += it to (configure as Filter.() -> Unit) }

@Suppress("UNCHECKED_CAST")
fun <F : Filter> Layer.blend(filter: F, configure: F.() -> Unit = {}): F =
    filter.also { blendFilter = it to (configure as Filter.() -> Unit) }
