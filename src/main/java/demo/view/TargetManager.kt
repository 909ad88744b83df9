/*
 * Builds the demo's offscreen render targets from the watched post/targets.conf under the demo
 * data directory and creates each one the first time its name is looked up. colorBuffers exposes
 * each target's first attachment. clearTargets and resolveTargets walk every definition, so they
 * also create any target not yet built.
 */
package demo.view

import demo.model.Demo
import demo.model.Targets
import filewatcher.watchFile
import java.io.File
import org.openrndr.Program
import org.openrndr.draw.BufferMultisample
import org.openrndr.draw.ColorBuffer
import org.openrndr.draw.ColorFormat
import org.openrndr.draw.ColorType
import org.openrndr.draw.RenderTarget
import org.openrndr.draw.renderTarget

class TargetManager(val program: Program, val demo: Demo, val width: Int, val height: Int) {
    /**
     * Keyed by target name; a name missing from the current definitions raises an error instead of
     * yielding null.
     */
    val renderTargets = LazyMap<String, RenderTarget> { key ->
        val target = targetDefinitions().targets[key] ?: error("no target definition for '$key'")
        renderTarget(
            width,
            height,
            target.scale,
            if (target.samples == 0) BufferMultisample.Disabled else BufferMultisample.SampleCount(target.samples)
        ) {

            // Attachments are added in names order, so attachment i belongs to names[i], which
            // clearTargets relies on.
            for (i in target.names.indices) {

                val name = target.names[i]
                // format and type lists shorter than the name list reuse their last entry
                val format = when (target.formats[i.coerceIn(target.formats.indices)]) {
                    Targets.Target.Format.R -> ColorFormat.R
                    Targets.Target.Format.RG -> ColorFormat.RG
                    Targets.Target.Format.RGB -> ColorFormat.RGB
                    Targets.Target.Format.RGBA -> ColorFormat.RGBa
                }

                // Same last-entry reuse as formats: with three names and types [FLOAT_16, UINT_8],
                // attachments get FLOAT_16, UINT_8, UINT_8.
                val type = when (target.types[i.coerceIn(target.types.indices)]) {
                    Targets.Target.Type.UINT_8 -> ColorType.UINT8
                    Targets.Target.Type.FLOAT_16 -> ColorType.FLOAT16
                    Targets.Target.Type.FLOAT_32 -> ColorType.FLOAT32
                }

                colorBuffer(name, format, type)
            }

            when (target.depth) {
                Targets.Target.DepthType.NONE -> {}
                Targets.Target.DepthType.DEPTH_STENCIL -> {
                    depthBuffer()
                }
            }
        }
    }

    /**
     * Only attachment 0 is exposed here; other attachments are reachable only through
     * renderTargets.
     */
    val colorBuffers = LazyMap<String, ColorBuffer> { key ->
        renderTargets[key].colorBuffer(0)
    }

    val targetDefinitions = watchFile(program, File(demo.dataBase, "post/targets.conf")) {
        Targets.loadFromHocon(it)
    }

    fun targetOrder(): List<String> {
        return targetDefinitions().targets.entries.sortedBy { it.value.order }.map { it.key }
    }

    fun clearTargets() {
        targetDefinitions().targets.forEach { (name, target) ->
            for (i in target.names.indices) {
                // A null clear colour leaves that attachment uncleared.
                target.clearColor[i.coerceIn(target.clearColor.indices)]?.let {
                    renderTargets[name].clearColor(i, it)
                }
            }
            if (target.depth != Targets.Target.DepthType.NONE) {
                renderTargets[name].clearDepth()
            }
        }
    }

    fun resolveTargets() {
        targetDefinitions().targets.forEach { (name, target) ->
            target.resolveTo?.let {
                // Copies attachment 0 into attachment 0 of the resolveTo target, for example from
                // a multisampled target into a single-sample one.
                colorBuffers[name].copyTo(colorBuffers[target.resolveTo])
            }
        }
    }

}
