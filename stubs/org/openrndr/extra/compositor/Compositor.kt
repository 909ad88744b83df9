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
    internal val postFilters = mutableListOf<Filter>()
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
        for (filter in postFilters) filter.apply(result, result)
    }
}

/** The root of a layer tree; [draw] renders every layer and shows the root's result. */
class Composite internal constructor(val root: Layer) {
    fun draw(drawer: Drawer) {
        root.render(drawer)
        drawer.image(root.result)
    }
}

fun compose(function: Layer.() -> Unit) = Composite(Layer().apply(function))

fun Layer.layer(function: Layer.() -> Unit) {
    children += Layer().apply(function)
}

fun Layer.draw(function: () -> Unit) {
    drawFunctions += function
}

fun Layer.post(filter: Filter) {
    postFilters += filter
}

@Suppress("UNCHECKED_CAST")
fun <F : Filter> Layer.blend(filter: F, configure: F.() -> Unit) {
    blendFilter = filter to (configure as Filter.() -> Unit)
}
