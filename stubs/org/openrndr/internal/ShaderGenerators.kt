// Stands in for OPENRNDR's shader generators, which can't be had here: they put a shade structure into plain GLSL text.
package org.openrndr.internal

import org.openrndr.draw.ShadeStructure

class ShaderGenerators {
    fun fontImageMapVertexShader(shadeStructure: ShadeStructure): String = with(shadeStructure) {
        "#version 330\n${uniforms ?: ""}\n${attributes ?: ""}\n${vertexPreamble ?: ""}\n" +
            "void main() {\n${vertexTransform ?: ""}\n}\n"
    }

    fun fontImageMapFragmentShader(shadeStructure: ShadeStructure): String = with(shadeStructure) {
        "#version 330\n${uniforms ?: ""}\n${fragmentPreamble ?: ""}\n" +
            "void main() {\n${fragmentTransform ?: ""}\n}\n"
    }
}
