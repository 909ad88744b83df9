@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
package unnamed

import kotlin.jvm.internal.FunctionReferenceImpl
import org.openrndr.draw.ShadeStructure
import org.openrndr.internal.ShaderGenerators

/** Bound reference to [ShaderGenerators.fontImageMapFragmentShader] on the given receiver. */
internal class FontImageMapFragmentShaderGenerator(
    receiver: Any?
) : FunctionReferenceImpl(
    1,
    receiver,
    ShaderGenerators::class.java,
    "fontImageMapFragmentShader",
    "fontImageMapFragmentShader(Lorg/openrndr/draw/ShadeStructure;)Ljava/lang/String;",
    0
), Function1<ShadeStructure, String> {
    /**
     * As with the vertex shader generator, the receiver is cast on every call; the name and JVM signature
     * passed above must match fontImageMapFragmentShader for reflection.
     */
    override fun invoke(shadeStructure: ShadeStructure) =
        (receiver as ShaderGenerators).fontImageMapFragmentShader(shadeStructure)
}
