/*
 * Draws a scrolling track of the layer objects active at a given time. Layers are read fresh from
 * layerWatchers, ordered by zIndex and then by source file name, and each object's duration comes
 * from its view in the LazyMap. Each active object is drawn as a labelled bar positioned so that
 * the current time sits at the horizontal centre, and rows stack 30 pixels apart.
 */
package demo.view

import demo.model.Demo
import demo.model.Layer
import org.openrndr.Program
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.isolated

class ObjectWidget (val program: Program,
                    val demo: Demo,
                    val demoController: DemoController,
                    val layerViews: LazyMap<Layer, LayerView>
) {

    var layerWatchers: List<() -> Layer> = listOf()

    fun renderUI(time: Double) {
        // Ties in zIndex are broken by file name, with null names sorting first.
        val layers = layerWatchers.map { it() }.sortedWith(compareBy<Layer>({ it.zIndex }, { it.sourceFile?.name }))
        val drawer = program.drawer
        drawer.clear(ColorRGBa.GRAY.shade(0.25))

        for (layer in layers) {
            val lv = layerViews[layer]
            for (obj in layer.objects) {
                val ov = lv.objects[obj]
                val duration = ov.effectiveDuration

                // An object is active from its start time up to, but not including, start plus
                // duration.
                if (obj.time!! <= time && obj.time!! + duration > time) {
                    drawer.isolated {
                        // At 100 pixels per unit, with width 800, start 2 and time 3 the bar
                        // shifts by 300, so the red line drawn at 100 lands at x 400, the centre.
                        drawer.translate(width / 2.0 - (time - obj.time!!) * 100.0, 0.0)
                        drawer.fill = ColorRGBa.WHITE
                        drawer.rectangle(0.0, 0.0, 100.0 * duration, 20.0)
                        drawer.fill = ColorRGBa.BLACK
                        drawer.text(
                                (obj.id ?: "") + " " + obj.type + " " +
                                        obj.paint + " {" + (obj.texts?.joinToString(", ") ?: "") + "} " + (obj.assets?.joinToString(", ")
                                        ?: ""), 10.0, 16.0)
                        drawer.stroke = ColorRGBa.RED
                        drawer.lineSegment((time - obj.time!!) * 100.0, 0.0, (time - obj.time!!) * 100.0, 20.0)
                    }
                    // Placed outside isolated so that each drawn row shifts the next one further
                    // down.
                    drawer.translate(0.0, 30.0)
                }

            }
        }
    }
}
