// Stands in for OPENRNDR's Drawer, which can't be had here: it keeps its state and draws nothing.
package org.openrndr.draw

/*
 * TRACE: with OPENRNDR_TRACE=1 (environment, or system property) every draw call prints one line to stdout:
 *   CALL FIGURES fill=C stroke=C weight=W [shade=[param,...]] at=(x,y) angle=A [target=WxH]
 * FIGURES per call:
 *   circle center=(x,y) r=R                circles n=N bounds=B
 *   rectangle corner=(x,y) size=(w,h)      rectangles n=N bounds=B
 *   lineSegment start=(x,y) end=(x,y)
 *   contour segments=S closed=true|false bounds=B    contours n=N segments=S bounds=B
 *   shape contours=N segments=S bounds=B
 *   path segments=S closed=true|false bounds=B       paths n=N segments=S bounds=B   (3D paths: bounds of x and y)
 *   text position=(x,y) size=FONTSIZE|null text="..."
 *   image size=WxH source=B target=B tint=C
 *   vertexBuffer vertices=V primitive=P    vertexBufferInstances vertices=V instances=I primitive=P
 *   clear color=C                          (clear prints no style and no at/angle)
 *   drawVertexBuffer vertices=V primitive=P shader=NAME   (Driver's draw, e.g. text on a path, with the context and
 *                                                          style applied to the shader)
 * A filter's apply prints: filter CLASS name=value ... source=WxH[,WxH] target=WxH[,WxH]   (see Filter.kt)
 * Numbers are rounded to 3 decimals; points are (x,y), bounds B are (x,y,w,h), colours C are rgba(r,g,b,a) or null.
 * at is where view*model puts the origin, angle the degrees by which it turns the x axis (atan2 of the image of
 * (1,0)); target=WxH is added while a render target is bound.
 */

import org.openrndr.color.ColorRGBa
import org.openrndr.math.Matrix44
import org.openrndr.math.Vector2
import org.openrndr.math.Vector3
import org.openrndr.math.Vector4
import org.openrndr.shape.Circle
import org.openrndr.shape.Path3D
import org.openrndr.shape.Rectangle
import org.openrndr.shape.Shape
import org.openrndr.shape.ShapeContour
import org.openrndr.shape.bounds
import org.openrndr.math.transforms.buildTransform
import kotlin.math.atan2
import org.openrndr.math.transforms.ortho as orthoMatrix
import org.openrndr.math.transforms.perspective as perspectiveMatrix

enum class TransformTarget { MODEL }
enum class DepthTestPass { ALWAYS, LESS_OR_EQUAL }
enum class DrawPrimitive { TRIANGLES }

data class DrawStyle(
    var fill: ColorRGBa? = ColorRGBa.WHITE,
    var stroke: ColorRGBa? = ColorRGBa.BLACK,
    var strokeWeight: Double = 1.0,
    var fontMap: FontImageMap? = null,
    var shadeStyle: ShadeStyle? = null,
    /** The tint set with [tint]; the stand-in keeps the colour, not a matrix. */
    var colorMatrix: ColorRGBa = ColorRGBa.WHITE,
    var depthWrite: Boolean = false,
    var depthTestPass: DepthTestPass = DepthTestPass.ALWAYS
) {
    fun applyToShader(shader: Shader) {
        shader.style = this
    }
}

/** The stand-in's colour matrix for a tint is the tint colour itself. */
fun tint(color: ColorRGBa): ColorRGBa = color

class DrawContext(val model: Matrix44, val view: Matrix44) {
    fun applyToShader(shader: Shader) {
        shader.context = this
    }
}

class Drawer(val width: Int, val height: Int) {
    var model = Matrix44.IDENTITY
    var view = Matrix44.IDENTITY
    var projection = orthoMatrix(0.0, width.toDouble(), height.toDouble(), 0.0, -1.0, 1.0)
    var drawStyle = DrawStyle()
    private val styles = ArrayDeque<DrawStyle>()
    private val transforms = ArrayDeque<Triple<Matrix44, Matrix44, Matrix44>>()

    val bounds: Rectangle get() = Rectangle(0.0, 0.0, width.toDouble(), height.toDouble())
    val context: DrawContext get() = DrawContext(model, view)

    var fill: ColorRGBa? get() = drawStyle.fill; set(value) { drawStyle.fill = value }
    var stroke: ColorRGBa? get() = drawStyle.stroke; set(value) { drawStyle.stroke = value }
    var strokeWeight: Double get() = drawStyle.strokeWeight; set(value) { drawStyle.strokeWeight = value }
    var fontMap: FontImageMap? get() = drawStyle.fontMap; set(value) { drawStyle.fontMap = value }
    var shadeStyle: ShadeStyle? get() = drawStyle.shadeStyle; set(value) { drawStyle.shadeStyle = value }

    fun pushStyle() = styles.addLast(drawStyle.copy())
    fun popStyle() { drawStyle = styles.removeLast() }
    fun pushTransforms() = transforms.addLast(Triple(model, view, projection))
    fun popTransforms() { transforms.removeLast().let { model = it.first; view = it.second; projection = it.third } }

    /** Default style, identity model and view, pixel projection. */
    fun defaults() {
        drawStyle = DrawStyle()
        model = Matrix44.IDENTITY
        view = Matrix44.IDENTITY
        ortho()
    }

    fun ortho() { projection = orthoMatrix(0.0, width.toDouble(), height.toDouble(), 0.0, -1.0, 1.0) }
    fun ortho(renderTarget: RenderTarget) {
        projection = orthoMatrix(0.0, renderTarget.width.toDouble(), renderTarget.height.toDouble(), 0.0, -1.0, 1.0)
    }
    fun ortho(left: Double, right: Double, bottom: Double, top: Double, near: Double, far: Double) {
        projection = orthoMatrix(left, right, bottom, top, near, far)
    }
    fun perspective(fovY: Double, aspectRatio: Double, zNear: Double, zFar: Double) {
        projection = perspectiveMatrix(fovY, aspectRatio, zNear, zFar)
    }

    private fun transform(m: Matrix44) {
        model *= m
    }

    fun translate(x: Double, y: Double) = transform(buildTransform { translate(x, y) })
    fun translate(t: Vector2, target: TransformTarget = TransformTarget.MODEL) = translate(t.x, t.y)
    fun rotate(degrees: Double, target: TransformTarget = TransformTarget.MODEL) = transform(buildTransform { rotate(degrees) })
    fun scale(x: Double, y: Double, z: Double = 1.0) = transform(buildTransform { scale(x, y, z) })

    fun clear(color: ColorRGBa) = trace("clear", "color=${fmt(color)}", placed = false)

    fun circle(center: Vector2, radius: Double) = trace("circle", "center=${fmt(center)} r=${fmt(radius)}")
    fun circles(positions: List<Vector2>, radii: List<Double>) = trace("circles",
        "n=${positions.size} bounds=${fmt(positions.zip(radii) { p, r -> Circle(p, r).bounds }.bounds)}")

    fun rectangle(x: Double, y: Double, width: Double, height: Double) = rectangle(Rectangle(x, y, width, height))
    fun rectangle(rectangle: Rectangle) =
        trace("rectangle", "corner=${fmt(rectangle.corner)} size=${fmt(Vector2(rectangle.width, rectangle.height))}")
    fun rectangles(rectangles: List<Rectangle>) = trace("rectangles", "n=${rectangles.size} bounds=${fmt(rectangles.bounds)}")
    fun rectangles(build: RectangleBatchBuilder.() -> Unit) = rectangles(RectangleBatchBuilder(this).apply(build).rectangles)

    fun lineSegment(x0: Double, y0: Double, x1: Double, y1: Double) = lineSegment(Vector2(x0, y0), Vector2(x1, y1))
    fun lineSegment(start: Vector2, end: Vector2) = trace("lineSegment", "start=${fmt(start)} end=${fmt(end)}")

    fun contour(contour: ShapeContour) =
        trace("contour", "segments=${contour.segments.size} closed=${contour.closed} bounds=${fmt(contour.bounds)}")
    fun contours(contours: List<ShapeContour>) = trace("contours",
        "n=${contours.size} segments=${contours.sumOf { it.segments.size }} bounds=${fmt(contours.map { it.bounds }.bounds)}")
    fun shape(shape: Shape) = trace("shape",
        "contours=${shape.contours.size} segments=${shape.contours.sumOf { it.segments.size }} bounds=${fmt(shape.bounds)}")
    fun path(path: Path3D) = trace("path", "segments=${path.segments.size} closed=${path.closed} bounds=${fmt(path.xyBounds)}")
    fun paths(paths: List<Path3D>) = trace("paths",
        "n=${paths.size} segments=${paths.sumOf { it.segments.size }} bounds=${fmt(paths.map { it.xyBounds }.bounds)}")

    fun text(text: String, position: Vector2) = text(text, position.x, position.y)
    fun text(text: String, x: Double = 0.0, y: Double = 0.0) = trace("text",
        "position=${fmt(Vector2(x, y))} size=${fontMap?.size?.let(::fmt)} text=\"${text.replace("\n", "\\n")}\"")

    fun image(colorBuffer: ColorBuffer) = image(colorBuffer, 0.0, 0.0)
    fun image(colorBuffer: ColorBuffer, x: Double, y: Double,
              width: Double = colorBuffer.width.toDouble(), height: Double = colorBuffer.height.toDouble()) =
        image(colorBuffer, colorBuffer.bounds, Rectangle(x, y, width, height))
    fun image(colorBuffer: ColorBuffer, source: Rectangle, target: Rectangle) = trace("image",
        "size=${colorBuffer.width}x${colorBuffer.height} source=${fmt(source)} target=${fmt(target)} tint=${fmt(drawStyle.colorMatrix)}")

    fun vertexBuffer(vertexBuffer: VertexBuffer, primitive: DrawPrimitive) =
        trace("vertexBuffer", "vertices=${vertexBuffer.vertexCount} primitive=$primitive")
    fun vertexBufferInstances(vertexBuffers: List<VertexBuffer>, instanceAttributes: List<VertexBuffer>,
                              primitive: DrawPrimitive, instanceCount: Int) = trace("vertexBufferInstances",
        "vertices=${vertexBuffers[0].vertexCount} instances=$instanceCount primitive=$primitive")

    private fun trace(call: String, figures: String, placed: Boolean = true) =
        trace(call, figures, drawStyle.takeIf { placed }, model, view)
}

/** Prints a trace line; without [style], no style and no at/angle. */
internal fun trace(call: String, figures: String, style: DrawStyle?, model: Matrix44, view: Matrix44) {
    if (!tracing) return
    val line = StringBuilder("$call $figures")
    if (style != null) {
        val m = view * model
        val o = m * Vector4(0.0, 0.0, 0.0, 1.0)
        val x = m * Vector4(1.0, 0.0, 0.0, 0.0)
        line.append(" fill=${fmt(style.fill)} stroke=${fmt(style.stroke)} weight=${fmt(style.strokeWeight)}")
        style.shadeStyle?.let { line.append(" shade=${it.parameters.keys.joinToString(",", "[", "]")}") }
        line.append(" at=${fmt(Vector2(o.x / o.w, o.y / o.w))} angle=${fmt(Math.toDegrees(atan2(x.y, x.x)))}")
    }
    if (RenderTarget.stack.isNotEmpty()) line.append(" target=${RenderTarget.active.width}x${RenderTarget.active.height}")
    traceOut.println(line)
}

/** Collects the rectangles of [Drawer.rectangles] { }; fill, stroke and strokeWeight are kept and not drawn. */
class RectangleBatchBuilder(drawer: Drawer) {
    var fill = drawer.fill
    var stroke = drawer.stroke
    var strokeWeight = drawer.strokeWeight
    internal val rectangles = mutableListOf<Rectangle>()

    fun rectangle(x: Double, y: Double, width: Double, height: Double) {
        rectangles += Rectangle(x, y, width, height)
    }
}

fun Drawer.isolated(function: Drawer.() -> Unit) {
    pushTransforms()
    pushStyle()
    try {
        function()
    } finally {
        popStyle()
        popTransforms()
    }
}

fun Drawer.isolatedWithTarget(target: RenderTarget, function: Drawer.() -> Unit) {
    target.bind()
    try {
        isolated(function)
    } finally {
        target.unbind()
    }
}

private val Path3D.xyBounds: Rectangle get() = segments.flatMap { listOf(it.start) + it.control + it.end }.map { it.xy }.bounds

/** Where traces go: standard output as the application found it, before a program redirects it. */
internal var traceOut: java.io.PrintStream = System.out

internal val tracing: Boolean get() = (System.getProperty("OPENRNDR_TRACE") ?: System.getenv("OPENRNDR_TRACE")) == "1"

internal fun fmt(d: Double): String = if (d.isFinite()) (Math.round(d * 1000.0) / 1000.0 + 0.0).toString() else d.toString()
internal fun fmt(v: Vector2) = "(${fmt(v.x)},${fmt(v.y)})"
internal fun fmt(r: Rectangle) = "(${fmt(r.x)},${fmt(r.y)},${fmt(r.width)},${fmt(r.height)})"
internal fun fmt(c: ColorRGBa?) = c?.let { "rgba(${fmt(it.r)},${fmt(it.g)},${fmt(it.b)},${fmt(it.alpha)})" } ?: "null"
internal fun fmtAny(v: Any?): String = when (v) {
    is Double -> fmt(v)
    is Vector2 -> fmt(v)
    is Vector3 -> "(${fmt(v.x)},${fmt(v.y)},${fmt(v.z)})"
    is ColorRGBa -> fmt(v)
    else -> v.toString()
}
