/*
 * Extension functions on LayerRenderer that each draw one layer object from an ObjectContext,
 * which carries the object view, its local time, the layer view, the evaluated functions, the
 * transform and the mesh. Every drawing step runs inside drawer.isolated, so changes to paint,
 * shade style, model matrix, fill, stroke and font map are undone afterwards. Most functions first
 * look up the object's effective paint in the layer view's paints, apply it at paintTime of the
 * object time and copy its shade style onto the drawer; drawText does this after setting its font
 * map. The geometry then comes from the mesh, from custom functions, from an image or render
 * target, or from the object's texts.
 */
package demo.view

import demo.model.Layer
import org.openrndr.draw.DrawPrimitive
import org.openrndr.draw.Drawer
import org.openrndr.draw.RenderTarget
import org.openrndr.draw.isolated
import org.openrndr.extra.imageFit.imageFit
import org.openrndr.extra.textwriter.drawerWriter
import org.openrndr.math.Matrix44
import org.openrndr.math.Vector2
import org.openrndr.math.mix
import org.openrndr.math.transforms.buildTransform
import org.openrndr.shape.Rectangle

fun LayerRenderer.drawBlit(drawer: Drawer, objectContext: LayerRenderer.ObjectContext) {
    // A missing asset name throws IllegalStateException. With an asset name but a null
    // imageOrTarget, nothing is drawn.
    objectContext.assetName ?: error("blit requires asset")
    val ov = objectContext.objectView
    val ot = objectContext.objectTime
    val layerView = objectContext.layerView
    val cb = objectContext.imageOrTarget
    if (cb != null) {
        drawer.isolated {
            // The paint is applied before its shade style is copied. If there is no effective
            // paint, or the name is not in the layer's paints, the drawer keeps its current shade
            // style.
            ov.effectivePaint?.let { layerView.paints[it] }?.let {
                it.apply(drawer, targetManager, images, objectContext.functions.paintTime(ot))
                drawer.shadeStyle = it.shadeStyle
            }
            // The projection is set to an orthographic one sized to the active render target, and
            // then the image is fitted into drawer.bounds.
            drawer.ortho(RenderTarget.active)
            drawer.imageFit(cb, drawer.bounds)
        }
    }
}

fun LayerRenderer.drawWireframe(drawer: Drawer, objectContext: LayerRenderer.ObjectContext) {
    val ov = objectContext.objectView
    val ot = objectContext.objectTime
    val layerView = objectContext.layerView

    drawer.isolated {
        ov.effectivePaint?.let { layerView.paints[it] }?.let {
            it.apply(drawer, targetManager, images, objectContext.functions.paintTime(ot))
            drawer.shadeStyle = it.shadeStyle
        }


        // The object transform is multiplied onto the existing model matrix rather than replacing
        // it, so parent transforms still apply.
        var transform = Matrix44.IDENTITY
        transform *= objectContext.transform
        drawer.model *= transform


        drawer.stroke = objectContext.functions.stroke(ot)
        drawer.strokeWeight = objectContext.functions.strokeWeight(ot)


        objectContext.mesh.paths.size.let {
            // Divisor for spreading path indices over 0..1: with 5 paths p is 4.0, so path 2 gets
            // pp = 0.5. A single path gets pp = 0.0.
            val p = (objectContext.mesh.paths.size - 1.0)
            // The blend weight between two per-path offset curves: 0 uses cutOffset0(pp) only, 1
            // uses cutOffset1(pp) only, and 0.5 averages them.
            val cob = objectContext.functions.cutOffsetBlend(ot)
            // each path is trimmed with a time offset that depends on its position in the mesh
            objectContext.mesh.paths.mapIndexed { index, path ->
                val pp = if (p > 0.0) index / p else 0.0
                val offset = mix(objectContext.functions.cutOffset0(pp),
                    objectContext.functions.cutOffset1(pp),
                    cob
                )
                // The trim ends are sampled at the shifted time. With ot = 2.0 and offset = 0.1
                // both are evaluated at 2.1, so later paths can lag or lead earlier ones.
                val c0 = objectContext.functions.c0(ot + offset)
                val c1 = objectContext.functions.c1(ot + offset)
                path.sub(c0, c1)
            }.let {
                // All trimmed sub-paths are drawn in a single call.
                drawer.paths(it)
            }
        }
    }
}


fun LayerRenderer.drawMesh(drawer: Drawer, objectContext: LayerRenderer.ObjectContext) {
    val ov = objectContext.objectView
    val ot = objectContext.objectTime
    val layerView = objectContext.layerView

    drawer.isolated {
        ov.effectivePaint?.let { layerView.paints[it] }?.let {
            it.apply(drawer, targetManager, images, objectContext.functions.paintTime(ot))
            drawer.shadeStyle = it.shadeStyle
        }

        var transform = Matrix44.IDENTITY
        transform *= objectContext.transform
        drawer.model *= transform
        drawer.fill = objectContext.functions.fill(ot)
        // The mesh's vertex buffer is drawn as a plain triangle list, filled with the colour
        // evaluated at object time.
        drawer.vertexBuffer(
            objectContext.mesh.vertexBuffer, DrawPrimitive.TRIANGLES)
    }

}

fun LayerRenderer.drawMeshInstances(drawer: Drawer, objectContext: LayerRenderer.ObjectContext) {
    val ov = objectContext.objectView
    val ot = objectContext.objectTime
    val layerView = objectContext.layerView

    drawer.isolated {
        ov.effectivePaint?.let { layerView.paints[it] }?.let {
            it.apply(drawer, targetManager, images, objectContext.functions.paintTime(ot))
            drawer.shadeStyle = it.shadeStyle
        }

        var transform = Matrix44.IDENTITY
        transform *= objectContext.transform
        drawer.model *= transform
        drawer.fill = objectContext.functions.fill(ot)
        // Draws instanceCount copies of the single mesh buffer with no per-instance attribute
        // buffers.
        drawer.vertexBufferInstances(
            listOf(
                objectContext.mesh.vertexBuffer
            ), emptyList(), DrawPrimitive.TRIANGLES, ov.instanceCount

        )
    }

}


fun LayerRenderer.drawCircles(drawer: Drawer, objectContext: LayerRenderer.ObjectContext) {
    val ov = objectContext.objectView
    val ot = objectContext.objectTime
    val layerView = objectContext.layerView

    drawer.isolated {
        ov.effectivePaint?.let { layerView.paints[it] }?.let {
            it.apply(drawer, targetManager, images, objectContext.functions.paintTime(ot))
            drawer.shadeStyle = it.shadeStyle
        }

        var transform = Matrix44.IDENTITY
        transform *= objectContext.transform
        drawer.model *= transform

        drawer.fill = objectContext.functions.fill(ot)
        drawer.stroke = objectContext.functions.stroke(ot)
        drawer.strokeWeight = objectContext.functions.strokeWeight(ot)

        // Positions and radii are read from the object's custom functions of time. If either is
        // absent, is not a one-argument function, or does not return a list, nothing is drawn.
        val positionsFunction =
            objectContext.objectView.customFunctions["positions"] as? Function1<Double, *>
        val radiiFunction = objectContext.objectView.customFunctions["radii"] as? Function1<Double, *>

        val positions = positionsFunction?.invoke(ot) as? List<Vector2>
        val radii = radiiFunction?.invoke(ot) as? List<Double>

        if (positions != null && radii != null) {
            drawer.circles(positions, radii)
        }

    }
}

fun LayerRenderer.drawText(drawer: Drawer, objectContext: LayerRenderer.ObjectContext) {
    val layer = objectContext.layerView.layer
    val obj = objectContext.obj
    val ov = objectContext.objectView
    val layerView = objectContext.layerView
    val ot = objectContext.objectTime

    // The font index is evaluated at object time and truncated to Int. If the index is out of
    // range, or obj.fonts is null, the lookup key is null; a null layerFont skips all drawing
    // below.
    val layerFont = layer.fonts[obj.fonts?.getOrNull(objectContext.functions.fontIndex(ot).toInt())]

    // The text index sampler picks one of the object's texts. A missing or out-of-range index
    // falls back to a visible error string.
    val text = obj.texts?.getOrNull(ov.animation.textIndexSampler(ot).toInt()) ?: "ERROR no text"
    // Width and height of the text box, evaluated at object time.
    val textBoxDimensions = ov.objectFunctions.textBox(ot)

    val c0 = ov.objectFunctions.c0(ot)
    val c1 = ov.objectFunctions.c1(ot)

    // c0 and c1 act as fractions of the text length: with 10 characters, c0 = 0.2 and c1 = 0.75
    // keep indices 2 until 7. Indices are clamped to 0..length, and c1 below c0 keeps nothing.
    val startIndex = (c0 * text.length).toInt().coerceIn(0, text.length)
    val endIndex = (c1 * text.length).toInt().coerceIn(startIndex, text.length)
    val effectiveText = text.substring(startIndex, endIndex)

    layerFont?.let {
        drawer.isolated {
            drawer.fill = objectContext.functions.fill(ot)
            // flip the y axis so the text is drawn upright
            drawer.model *= buildTransform {
                scale(1.0, -1.0)
            }

            // The font map comes from the layer view's fonts, keyed by the layer font found above.
            drawer.fontMap = layerView.fonts[it].fontMap
            ov.effectivePaint?.let { layerView.paints[it] }?.let {
                it.apply(drawer, targetManager, images, objectContext.functions.paintTime(ot))
                drawer.shadeStyle = it.shadeStyle
            }

            // multi-line text is always left aligned
            val textAlign = when {
                // The newline check uses the full text, not the trimmed effectiveText.
                text.contains("\n") -> Layer.Object.TextAlign.LEFT
                else -> obj.textAlign ?: Layer.Object.TextAlign.CENTER
            }

            drawerWriter(drawer) {
                box = Rectangle(0.0, 0.0, textBoxDimensions.x, textBoxDimensions.y)
                when (textAlign) {
                    Layer.Object.TextAlign.CENTER -> {
                        // Widths are measured on the trimmed text. For a 100-wide string at
                        // position x = 50, the text starts at x = 0. Every alignment also shifts
                        // down by half the font map height and adds the sampled position.
                        drawer.translate(-textWidth(effectiveText) / 2.0 + ov.animation.positionSampler(ot).x, drawer.fontMap!!.height / 2.0 + ov.animation.positionSampler(ot).y)
                    }
                    Layer.Object.TextAlign.LEFT -> {
                        drawer.translate(ov.animation.positionSampler(ot).x, drawer.fontMap!!.height / 2.0 + ov.animation.positionSampler(ot).y)
                    }
                    Layer.Object.TextAlign.RIGHT -> {
                        drawer.translate(-textWidth(effectiveText) + ov.animation.positionSampler(ot).x, drawer.fontMap!!.height / 2.0 + ov.animation.positionSampler(ot).y)
                    }
                }
                // Writes the trimmed text inside the box whose size was set above.
                text(effectiveText)
            }
        }
    }
}
