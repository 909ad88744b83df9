// Stands in for OPENRNDR's filters, shaders, shade styles and vertex buffers, which can't be had here: they keep their
// parameters and run nothing on a GPU.
package org.openrndr.draw

import org.openrndr.math.Vector2
import org.openrndr.math.Vector3
import org.openrndr.shape.Rectangle

/** Keeps the context and style last applied to it; its code is not kept. */
class Shader(val name: String) {
    var context: DrawContext? = null
    var style: DrawStyle? = null
    fun begin() {}
    fun end() {}
}

fun filterShaderFromCode(fragmentShaderCode: String, name: String) = Shader(name)

/** Makes shaders with its generators from a structure filled from the shade style. */
class ShadeStyleManager(val name: String, val vsGenerator: (ShadeStructure) -> String, val fsGenerator: (ShadeStructure) -> String) {
    fun shader(style: ShadeStyle?, vertexFormats: List<VertexFormat>): Shader {
        val structure = ShadeStructure().apply {
            // These declaration lines carry no GLSL type in this stub, unlike the typed uniform
            // declarations OPENRNDR generates.
            uniforms = style?.parameters?.keys?.joinToString("") { "uniform p_$it;\n" }
            attributes = vertexFormats.flatMap { it.items }.joinToString("") { "in a_${it.attribute};\n" }
            vertexPreamble = style?.vertexPreamble
            vertexTransform = style?.vertexTransform
            fragmentPreamble = style?.fragmentPreamble
            fragmentTransform = style?.fragmentTransform
        }
        // The generated sources are computed and discarded, and the returned shader holds only the
        // name, whereas OPENRNDR compiles them into a GPU shader.
        fsGenerator(structure)
        vsGenerator(structure)
        return Shader(name)
    }

    companion object {
        fun fromGenerators(name: String, vsGenerator: (ShadeStructure) -> String, fsGenerator: (ShadeStructure) -> String) =
            ShadeStyleManager(name, vsGenerator, fsGenerator)
    }
}

/**
 * Keeps [parameters]; apply only traces (OPENRNDR_TRACE=1, see Drawer.kt):
 * `filter CLASS name=value ... source=WxH[,WxH] target=WxH[,WxH]`.
 */
open class Filter(val shader: Shader?) {
    val parameters = mutableMapOf<String, Any>()

    open fun apply(source: Array<ColorBuffer>, target: Array<ColorBuffer>, clip: Rectangle? = null) {
        if (!tracing) return
        val values = parameters.entries.joinToString("") { " ${it.key}=${fmtAny(it.value)}" }
        traceOut.println("filter ${this::class.simpleName ?: "Filter"}$values source=${sizes(source)} target=${sizes(target)}")
    }

    fun apply(source: ColorBuffer, target: ColorBuffer) = apply(arrayOf(source), arrayOf(target))
    fun apply(source: Array<ColorBuffer>, target: ColorBuffer) = apply(source, arrayOf(target))

    fun destroy() {}

    private fun sizes(buffers: Array<ColorBuffer>) = buffers.joinToString(",") { "${it.width}x${it.height}" }
}

open class Filter1to1(shader: Shader? = null) : Filter(shader)

open class Filter2to1(shader: Shader? = null) : Filter(shader) {
    fun apply(source0: ColorBuffer, source1: ColorBuffer, target: ColorBuffer) =
        apply(arrayOf(source0, source1), arrayOf(target))
}

open class ShadeStyle {
    var vertexPreamble: String? = null
    var vertexTransform: String? = null
    var fragmentPreamble: String? = null
    var fragmentTransform: String? = null
    val parameters = mutableMapOf<String, Any>()

    fun parameter(name: String, value: Any) {
        parameters[name] = value
    }
}

fun shadeStyle(builder: ShadeStyle.() -> Unit) = ShadeStyle().apply(builder)

/** The pieces a shader generator puts into its shader. */
class ShadeStructure {
    var uniforms: String? = null
    var attributes: String? = null
    var vertexPreamble: String? = null
    var vertexTransform: String? = null
    var fragmentPreamble: String? = null
    var fragmentTransform: String? = null
}

class VertexElement(val attribute: String)

class VertexFormat {
    val items = mutableListOf<VertexElement>()
    /**
     * dimensions is ignored in this stub and only the attribute name is kept, whereas OPENRNDR
     * records each attribute's type.
     */
    fun position(dimensions: Int) { items += VertexElement("position") }
    fun normal(dimensions: Int) { items += VertexElement("normal") }
    fun textureCoordinate(dimensions: Int) { items += VertexElement("texCoord0") }
}

fun vertexFormat(builder: VertexFormat.() -> Unit) = VertexFormat().apply(builder)

/** Keeps no data. */
class BufferWriter {
    fun write(v: Vector2) {}
    fun write(v: Vector3) {}
}

class VertexBuffer(val vertexFormat: VertexFormat, val vertexCount: Int) {
    fun put(putter: BufferWriter.() -> Unit) = BufferWriter().putter()
}

fun vertexBuffer(vertexFormat: VertexFormat, vertexCount: Int) = VertexBuffer(vertexFormat, vertexCount)
