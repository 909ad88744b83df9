package demo

import audio.VorbisChannel
import demo.model.Demo
import demo.view.DatasetLoader
import demo.view.DemoController
import demo.view.LayerRenderer
import demo.view.ObjectWidget
import demo.view.TargetManager
import demo.view.TargetWidget
import demo.view.UIRenderer
import demo.view.post.PostRenderer
import java.io.File
import org.openrndr.application
import org.openrndr.math.Matrix44
import org.openrndr.math.transforms.buildTransform
import org.openrndr.window

/**
 * Plays the demo in the folder given as the first argument (default demos/tutorial) to the first
 * Ogg file in its assets. TAB shows the timeline; the object and target widgets have windows of
 * their own.
 */
fun main(args: Array<String>) = application {
    configure {
        width = 1280
        height = 720
    }
    program {
        val demo = Demo.loadFromHocon(File(args.getOrElse(0) { "demos/tutorial" }))
        val channel = VorbisChannel(demo.assetPath.listFiles { f -> f.extension == "ogg" }!!.sorted().first())
        val demoController = DemoController(this, demo, channel)
        demoController.setupInteractions(this)
        val datasetLoader = DatasetLoader(demo).apply { loadDatasets() }
        val targetManager = TargetManager(this, demo, width, height)

        // the data sets' names, then the layers' ("layers", once they are loaded)
        var layerRenderer: LayerRenderer? = null
        val context: (String) -> Any = { n ->
            datasetLoader.environment(n) ?: layerRenderer?.environment?.invoke(n) ?: error("unknown name '$n'")
        }
        val layers = LayerRenderer(this, demo, targetManager, demoController, context).also { layerRenderer = it }
        val postRenderer = PostRenderer(this, demo, targetManager, demoController, context)
        val uiRenderer = UIRenderer(this, demo, demoController, layers.layerViews)
        uiRenderer.layerWatchers = layers.layerWatchers
        uiRenderer.showFCurves = true

        // the arrow keys step through the start times of the layers' objects
        val objectTimes = { layers.layerWatchers.flatMap { w -> w().objects.mapNotNull { it.time } }.sorted() }
        demoController.nextLayerObjectTime = { t -> objectTimes().firstOrNull { it > t } ?: -1.0 }
        demoController.previousLayerObjectTime = { t -> objectTimes().lastOrNull { it < t } ?: -1.0 }

        window {
            val objectWidget = ObjectWidget(this, demo, demoController, layers.layerViews)
            objectWidget.layerWatchers = layers.layerWatchers
            extend { objectWidget.renderUI(channel.position * demo.timeScale) }
        }
        window {
            val targetWidget = TargetWidget(this, demo, targetManager)
            extend { targetWidget.drawWidget() }
        }

        // 'c' moves the timeline's playhead to the middle once, 'f' keeps it there
        var uiView = Matrix44.IDENTITY
        var centerPlayhead = false
        demoController.centerPlayheadRequested.listen { centerPlayhead = true }

        // playing started with the channel: start again now that everything is loaded
        demoController.setPosition(0.0)
        extend {
            val time = channel.position * demo.timeScale
            targetManager.clearTargets()
            layers.renderLayers(time)
            targetManager.resolveTargets()
            postRenderer.renderPost(time, targetManager.colorBuffers["layer-resolved"])
            drawer.image(targetManager.colorBuffers["output"])
            if (demoController.enableUI) {
                if (centerPlayhead || demoController.followPlayhead) {
                    uiView = buildTransform {
                        translate(width / 2.0 - time * uiRenderer.timeScale() - uiRenderer.layerLabelWidth, 0.0)
                    }
                    centerPlayhead = false
                }
                drawer.view = uiView
                uiRenderer.renderUI(time)
            }
        }
    }
}
