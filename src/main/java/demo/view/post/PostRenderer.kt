/*
 * Drives post-processing from a watched post/post.conf. Each time the file changes, it is parsed
 * and resolved against the context. The result rebuilds the animation curves and one PipelineView
 * per pipeline definition, and playback then jumps back to the cue point. Each frame, renderPost
 * reads the current config and samples the animated pipeline index. It renders that pipeline's
 * view, or passes the input straight to the "output" target.
 */
package demo.view.post

import demo.model.Demo
import demo.model.post.Post
import demo.view.DemoController
import demo.view.TargetManager
import filewatcher.watchFile
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import lib.efcurveOrNull
import org.openrndr.Program
import org.openrndr.draw.ColorBuffer
import org.openrndr.extra.fcurve.MultiFCurve
import org.openrndr.extra.fcurve.int_

class PostRenderer(
    val program: Program,
    val demo: Demo,
    val targetManager: TargetManager,
    val demoController: DemoController,
    val context: (String) -> Any?
) {
    val pipelineViews = mutableMapOf<Post.Pipeline, PipelineView>()

    val environment: (String) -> Any? by lazy { { n: String -> context(n) } }

    var animation = Animation(emptyMap(), demoController)

    val postWatcher = program.watchFile(File(demo.dataBase, "post/post.conf"), onChange = { file: File ->
        val post = Post.loadFromHocon(file).resolve(context)
        animation = Animation(post.fcurves, demoController)
        for (view in pipelineViews) {
            view.value.close()
        }
        pipelineViews.clear()
        for(pipeline in post.pipelineDefinitions) {
            // Views look names up through environment and raise an error on any name the context
            // does not know.
            pipelineViews[pipeline.value] = PipelineView(pipeline.value, targetManager) { environment(it) ?: error("unknown name '$it'") }
        }
        logger.info { "${file.path} changed, jumping to ${demoController.cuePoint / demo.timeScale}" }
        demoController.jumpToCuePoint()
        post
    })

    fun renderPost(time: Double, input: ColorBuffer) {
        val post = postWatcher()
        // The sampled index is clamped into range, so index 4 with three pipelines becomes 2.
        val index = animation.pipelineIndex(time).coerceIn(post.pipelines.indices)
        val pipelineName = post.pipelines.getOrNull(index)
        val pipeline = post.pipelineDefinitions[pipelineName] ?: error("pipeline not found")

        val pipelineView = pipelineViews[pipeline]

        if (pipelineView != null) {
            pipelineView.render(time)
        } else {
            // With no view for the chosen pipeline, the input is copied unchanged into the
            // "output" buffer, which must exist.
            input.copyTo(targetManager.colorBuffers["output"]!!)
        }
    }

    /**
     * Parses every curve string of the config; a string that fails to parse is logged under its
     * key and reported to the demo controller.
     */
    class Animation(fcurves: Map<String, String>, demoController: DemoController) : MultiFCurve(fcurves.mapValues { entry ->
        efcurveOrNull(entry.value) { error ->
            logger.error { "${entry.key}: ${error.message}" }
            demoController.error()
        }
    }) {
        // Sampled per frame to choose the pipeline; without a pipeline-index curve it stays 0, the
        // first pipeline.
        val pipelineIndex = int_("pipeline-index", default = 0).sampler()
    }
}

private val logger = KotlinLogging.logger {}
