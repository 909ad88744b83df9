/*
 * Each call lays a string along a contour. An arc-length cursor walks the glyph advances, and
 * every drawable glyph becomes a textured quad posed at its centre. Its six vertices go into a
 * vertex buffer the instance reuses, and the quads are drawn in one call with a shader built for
 * the style's shade style.
 */
package unnamed

import org.openrndr.draw.DrawContext
import org.openrndr.draw.DrawPrimitive
import org.openrndr.draw.DrawStyle
import org.openrndr.draw.FontImageMap
import org.openrndr.draw.ShadeStyleManager
import org.openrndr.draw.vertexBuffer
import org.openrndr.draw.vertexFormat
import org.openrndr.extra.shapes.rectify.RectifiedContour
import org.openrndr.internal.Driver
import org.openrndr.math.Vector2

/**
 * Draws text along a rectified contour with the font image map of the draw style: each glyph is
 * centred half-way through its advance, measured in arc length from the start, and turned with the
 * contour. Glyphs past the end of the contour are left out.
 */
class CFontImageMapDrawer {
    private val shaderManager = ShadeStyleManager.fromGenerators(
        "font-image-map",
        vsGenerator = FontImageMapVertexShaderGenerator(Driver.instance.shaderGenerators),
        fsGenerator = FontImageMapFragmentShaderGenerator(Driver.instance.shaderGenerators)
    )

    private val maxQuads = 1000

    /**
     * Room for maxQuads quads of two triangles each, with a texture coordinate before the position
     * in each vertex, the order in which corner writes them.
     */
    private val vertices = vertexBuffer(vertexFormat {
        textureCoordinate(2)
        position(3)
    }, maxQuads * 6)

    fun drawTextOnPath(path: RectifiedContour, context: DrawContext, drawStyle: DrawStyle, text: String) {
        val fontMap = drawStyle.fontMap as? FontImageMap ?: return
        val texture = fontMap.texture
        val scale = fontMap.contentScale
        val length = path.contour.length
        var cursor = 0.0
        var quads = 0
        vertices.put {
            for (c in text) {
                val metrics = fontMap.glyphMetrics[c] ?: continue
                val rect = fontMap.map[c]
                // Fraction of the arc length at the glyph's centre: on a 200-long contour, cursor
                // 90 and advance 20 give t = 0.5. The cursor advances even for skipped glyphs, so
                // spacing stays.
                val t = (cursor + metrics.advanceWidth / 2.0) / length
                cursor += metrics.advanceWidth
                // Written as !(t <= 1.0) so that a NaN t is skipped as well. Glyphs beyond
                // maxQuads are dropped.
                if (rect == null || !(t <= 1.0) || quads == maxQuads) continue

                val place = path.pose(t)
                // Bitmap shifts and sizes are in texture pixels, divided by the content scale into
                // drawing units.
                val x0 = -metrics.advanceWidth / 2.0 + metrics.xBitmapShift / scale
                val y0 = metrics.yBitmapShift / scale
                val x1 = x0 + rect.width / scale
                val y1 = y0 + rect.height / scale
                val u0 = rect.x / texture.effectiveWidth.toDouble()
                val v0 = rect.y / texture.effectiveHeight.toDouble()
                val u1 = (rect.x + rect.width) / texture.effectiveWidth.toDouble()
                val v1 = (rect.y + rect.height) / texture.effectiveHeight.toDouble()

                fun corner(x: Double, y: Double, u: Double, v: Double) {
                    write(Vector2(u, v))
                    write((place * Vector2(x, y).xy01).xyz)
                }
                corner(x0, y0, u0, v0); corner(x1, y0, u1, v0); corner(x1, y1, u1, v1)
                corner(x1, y1, u1, v1); corner(x0, y1, u0, v1); corner(x0, y0, u0, v0)
                quads++
            }
        }
        // Nothing is drawn when no glyph fitted.
        if (quads == 0) return

        val shader = shaderManager.shader(drawStyle.shadeStyle, listOf(vertices.vertexFormat))
        shader.begin()
        context.applyToShader(shader)
        drawStyle.applyToShader(shader)
        texture.bind(0)
        Driver.instance.drawVertexBuffer(shader, listOf(vertices), DrawPrimitive.TRIANGLES, 0, quads * 6)
        shader.end()
    }
}
