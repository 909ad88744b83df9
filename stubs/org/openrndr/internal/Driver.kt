// Stands in for OPENRNDR's graphics driver, which can't be had here: it draws nothing and traces its draws.
package org.openrndr.internal

import org.openrndr.draw.DrawPrimitive
import org.openrndr.draw.Shader
import org.openrndr.draw.VertexBuffer
import org.openrndr.draw.trace
import org.openrndr.math.Matrix44

class Driver {
    val shaderGenerators = ShaderGenerators()

    /** Traces `drawVertexBuffer vertices=V primitive=P shader=NAME` with the shader's applied context and style. */
    fun drawVertexBuffer(shader: Shader, vertexBuffers: List<VertexBuffer>, primitive: DrawPrimitive, vertexOffset: Int, vertexCount: Int) =
        trace("drawVertexBuffer", "vertices=$vertexCount primitive=$primitive shader=${shader.name}", shader.style,
            shader.context?.model ?: Matrix44.IDENTITY, shader.context?.view ?: Matrix44.IDENTITY)

    companion object {
        val instance = Driver()
    }
}
