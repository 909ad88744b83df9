/*
 * Draws a timeline overlay for the demo: one row of bars per watched layer, optional per-object
 * curves and details, layer name labels, and markers for the playhead and cue point. renderUI
 * reads each layer through layerWatchers and sorts them. It maps time to x through timeScale,
 * offset by layerLabelWidth. Rows are laid out in timeline units of 24 per row with 16-unit bars,
 * passed through the drawer's current view, then drawn after defaults() so the result lands in
 * pixel space.
 */
package demo.view

import demo.model.Demo
import demo.model.Layer
import lib.subX
import org.openrndr.Program
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.RenderTarget
import org.openrndr.draw.isolated
import org.openrndr.extra.color.presets.DARK_ORANGE
import org.openrndr.extra.color.tools.matchLinearity
import org.openrndr.extra.textwriter.drawerWriter
import org.openrndr.math.Matrix44
import org.openrndr.math.Vector2
import org.openrndr.math.Vector3
import org.openrndr.math.Vector4
import org.openrndr.math.transforms.project
import org.openrndr.shape.Rectangle

class UIRenderer(val program: Program, val demo: Demo, val demoController: DemoController, val layerViews: LazyMap<Layer, LayerView>) {
    var showFCurves = false
    var layerWatchers = listOf<() -> Layer>()

    /**
     * Maps the render target's top-left and bottom-right pixels back through the inverse of view
     * times model, giving the visible area in model coordinates. renderUI reads it after its
     * translate, so the result already includes the label offset.
     */
    val viewBounds: Rectangle
        get() {
            val vi = (program.drawer.view * program.drawer.model).inversed
            val tl = vi * Vector4(0.0, 0.0, 0.0, 1.0)
            val br = vi * Vector4(RenderTarget.active.width.toDouble(), RenderTarget.active.height.toDouble(), 0.0, 1.0)
            return Rectangle(tl.xy, br.x - tl.x, br.y - tl.y)
        }

    /**
     * Spreads demo.duration times demo.timeScale over the render target width minus 210 pixels.
     * For example, width 1210, duration 10 and timeScale 2 give 1000 / 20 = 50 pixels per unit.
     * The divisor is a Double, so a zero duration gives infinity instead of throwing.
     */
    fun timeScale(): Double {
        val w0 = 210
        val tabWidth = RenderTarget.active.width - w0

        return tabWidth / (demo.duration * demo.timeScale)
    }

    /**
     * Transforms only the two opposite corners with w = 1 and skips any perspective divide; a
     * flipping matrix yields a negative width or height.
     */
    fun project(view: Matrix44, rectangle: Rectangle): Rectangle {
        val tl = (view * rectangle.corner.xy01).xy
        val br = (view * rectangle.position(1.0, 1.0).xy01).xy
        return Rectangle(tl.x, tl.y, br.x - tl.x, br.y - tl.y)
    }

    val layerLabelWidth = 200.0

    fun renderUI(time: Double) {
        val drawer = program.drawer
        val oldView = drawer.view
        val oldProjection = drawer.projection

        val timescale = timeScale()
        val width = RenderTarget.active.width
        val height = RenderTarget.active.height

        // Only the x of the projected point is used: the playhead's screen x, shifted right past
        // the label column.
        val timeX = project(Vector3(time * timescale + layerLabelWidth), oldProjection, oldView, width, height).x
        // Sorts by zIndex, then by source file name; compareBy orders layers without a source file
        // before those with one.
        val sortedLayers = layerWatchers.map { it() }.sortedWith(compareBy(Layer::zIndex, { it.sourceFile?.name }))
        drawer.clear(ColorRGBa.GRAY.shade(0.25))

        // The translate changes the model matrix, so viewBounds read on the next line reflects it.
        drawer.translate(layerLabelWidth, 0.0)
        val vb = viewBounds
        run {
            // Applying the view to a direction with w = 0 drops translation; for a view that only
            // scales and translates, these are the axis scales and the offset.
            val scaleXY = (drawer.view * Vector4(1.0, 1.0, 0.0, 0.0)).xy
            val offsetXY = (drawer.view * Vector4(0.0, 0.0, 0.0, 1.0)).xy
            drawer.isolated {
                // After defaults() the view is reset, so each coordinate below applies scaleXY and
                // offsetXY by hand.
                drawer.defaults()
                drawer.rectangles {
                    stroke = ColorRGBa.BLACK
                    strokeWeight = 0.1
                    for ((layerIndex, layer) in sortedLayers.withIndex()) {
                        val lv = layerViews[layer]
                        for (obj in layer.objects) {
                            // Throws if the object has no time; the lines below then use obj.time
                            // as non-null.
                            obj.time!!
                            fill = if (layerIndex % 2 == 0) ColorRGBa.GRAY else ColorRGBa.GRAY.shade(0.5)
                            val ov = lv.objects[obj]
                            val duration = ov.effectiveDuration

                            // The active test is half-open: an object ending exactly at time is no
                            // longer highlighted.
                            if (obj.time <= time && obj.time + duration > time) {
                                fill = ColorRGBa.WHITE
                            }
                            // With timescale 50, unit scale and no offset, an object at time 2 in
                            // the first row gives x = 200 + 100 = 300, y = 24 and height 16.
                            rectangle((layerLabelWidth + obj.time * timescale) * scaleXY.x + offsetXY.x,
                                    (layerIndex + 1) * 24.0 * scaleXY.y + offsetXY.y,
                                    duration * timescale * scaleXY.x,
                                    16.0 * scaleXY.y)
                        }
                    }
                }
            }

            if (showFCurves) {
                drawer.isolated {
                    drawer.defaults()
                    drawer.strokeWeight = 0.1

                    for ((layerIndex, layer) in sortedLayers.withIndex()) {
                        val lv = layerViews[layer]
                        // Draws the layer's own time as an orange tick that spans from 4 units
                        // above this row to 4 units above the next one.
                        val x = layer.time * timescale * scaleXY.x + layerLabelWidth * scaleXY.x + offsetXY.x
                        val y0 = ((layerIndex + 1) * 24.0 - 4.0) * scaleXY.y + offsetXY.y
                        val y1 = ((layerIndex + 2) * 24.0 - 4.0) * scaleXY.y + offsetXY.y
                        drawer.stroke = ColorRGBa.DARK_ORANGE
                        drawer.strokeWeight = 1.0
                        drawer.lineSegment(x, y0, x, y1)
                        drawer.strokeWeight = 0.1
                        for (obj in layer.objects) {
                            obj.time!!
                            val ov = lv.objects[obj]
                            val duration = ov.effectiveDuration

                            val active = obj.time <= time && obj.time + duration > time
                            // r omits the label width, matching vb, which was taken after the
                            // translate by that width.
                            val r = Rectangle(obj.time * timescale, (layerIndex + 1) * 24.0, duration * timescale, 16.0)

                            // Curves and details are drawn only for objects that are active and
                            // inside the visible area.
                            if (active && r.intersects(vb)) {
                                val pr = project(oldView, r)

                                for ((key, fc) in ov.fcurves) {
                                    // subX receives the object's local range, 0 to duration,
                                    // instead of absolute time.
                                    val tfc = fc.subX(0.0, duration)
                                    val tfcBounds = tfc.bounds
                                    // The negative scale flips y so higher values draw upward and
                                    // the curve's height fills 16 units; a height of 4 gives -4. A
                                    // flat curve would divide by zero, so it uses -1 and places
                                    // itself at mid-row through ho = 0.5.
                                    val hs = if (tfcBounds.height == 0.0) -1.0 else -16.0 / tfcBounds.height
                                    val ho = if (tfcBounds.height == 0.0) 0.5 else 0.0
                                    // Shifting hue by the key's hash gives each key the same color
                                    // every frame.
                                    drawer.stroke = ColorRGBa.RED.toHSVa().shiftHue(key.hashCode().toDouble()).toRGBa().matchLinearity(ColorRGBa.RED)
                                    drawer.contours(tfc.contours(
                                            scale = Vector2(timescale * scaleXY.x, hs * scaleXY.y),
                                            offset = Vector2(layerLabelWidth, 0.0) * scaleXY + pr.position(0.0, ho) - tfcBounds.position(0.0, 1.0) * scaleXY * hs))
                                }

                                drawer.fill = ColorRGBa.BLACK
                                // Prints the object's start in scaled time. The next line prints
                                // the controller position minus that start, placed beside the
                                // playhead.
                                drawer.text("%.3f".format(obj.time * demo.timeScale), Vector2(layerLabelWidth, 0.0) * scaleXY + pr.position(0.0, 0.0) + Vector2(5.0, 10.0))
                                drawer.text("%.3f".format((demoController.position() - obj.time) * demo.timeScale), Vector2(timeX, pr.position(0.0, 0.0).y) + Vector2(5.0, 26.0))

                                // The two blank lines push the type, asset, font and text below
                                // the two number labels.
                                drawerWriter(this) {
                                    box = pr.movedBy(Vector2(layerLabelWidth, 0.0) * scaleXY)
                                    newLine()
                                    newLine()
                                    text(obj.type?.toString() ?: "?")
                                    newLine()
                                    text("asset: ${ov.effectiveAsset(time)}")
                                    newLine()
                                    text("font: ${ov.effectiveFont(time)}")
                                    newLine()
                                    text("text: ${ov.effectiveText(time)}")
                                    newLine()
                                }
                            }
                        }
                    }
                }
            }
        }

        drawer.isolated {
            drawer.defaults()
            for ((layerIndex, layer) in sortedLayers.withIndex()) {
                drawer.fill = ColorRGBa.BLACK
                // y is the row's bottom rule, and ty sits 12 units above it for the name.
                val y = project(Vector3(0.0, (layerIndex + 2) * 24.0 - 4.0, 0.0), oldProjection, oldView, width, height).y
                val ty = project(Vector3(0.0, (layerIndex + 2) * 24.0 - 16.0, 0.0), oldProjection, oldView, width, height).y
                // The black copy, offset by one pixel, acts as a shadow for the colored name drawn
                // after it. Disabled layers are drawn dim.
                drawer.text(layer.sourceFile?.nameWithoutExtension ?: "", 11.0, ty + 4.0)
                drawer.fill = if (layer.enabled) {
                    if (layerIndex % 2 == 0) ColorRGBa.WHITE else ColorRGBa.WHITE.shade(0.85)
                } else {
                    ColorRGBa.WHITE.shade(0.20)
                }
                drawer.text(layer.sourceFile?.nameWithoutExtension ?: "", 10.0, ty - 1.0 + 4.0)
                drawer.stroke = ColorRGBa.BLACK.opacify(0.5)
                drawer.lineSegment(0.0, y, width * 1.0, y)
            }
        }


        val cuePointX = project(Vector3(demoController.cuePoint * timescale + layerLabelWidth), oldProjection, oldView, width, height).x
        drawer.isolated {
            drawer.defaults()
            drawer.stroke = ColorRGBa.GREEN
            run {
                val x = timeX
                drawer.lineSegment(x, 0.0, x, height.toDouble())
                drawer.fill = ColorRGBa.GREEN
                // Keeps the label from starting closer than 140 pixels to the right edge.
                val lx = (x + 12.0).coerceAtMost(RenderTarget.active.width - 140.0)
                drawer.text("%.3f".format(time) + " / " + "%.3fs".format(time / demo.timeScale), lx, 12.0)
            }
            drawer.stroke = ColorRGBa.BLUE
            run {
                val x = cuePointX
                drawer.lineSegment(x, 0.0, x, height.toDouble())
                drawer.fill = ColorRGBa.BLUE
                val lx = (x + 12.0).coerceAtMost(RenderTarget.active.width - 140.0)
                drawer.text("%.3f".format(demoController.cuePoint) + " / " + "%.3fs".format(demoController.cuePoint / demo.timeScale), lx, height - 12.0)
            }

            run {
                val x0 = timeX
                val x1 = cuePointX
                drawer.fill = ColorRGBa.PINK
                drawer.stroke = ColorRGBa.PINK
                drawer.lineSegment(x0, height - 24.0, x1, height - 24.0)
                // The difference label is centered between the playhead and cue point, minus 50
                // pixels. It shows raw units and then seconds, obtained by dividing by
                // demo.timeScale.
                val lx = (x0 + x1) / 2.0 - 50.0
                drawer.isolated {
                    drawer.defaults()
                    drawer.text("%.3f".format(time - demoController.cuePoint), lx, height - 24.0)
                    drawer.fill = ColorRGBa.PINK.shade(0.5)
                    drawer.text("%.3fs".format((time - demoController.cuePoint) / demo.timeScale), lx + 64.0, height - 24.0)

                }
            }
        }

    }
}
