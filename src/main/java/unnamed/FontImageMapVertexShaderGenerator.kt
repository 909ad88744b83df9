/*
 * Wraps ShaderGenerators.fontImageMapVertexShader as a bound Function1 from ShadeStructure to
 * String, giving FunctionReferenceImpl its arity of 1, owner class, name and JVM signature for
 * reflection.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
package unnamed

import kotlin.jvm.internal.FunctionReferenceImpl
import org.openrndr.draw.ShadeStructure
import org.openrndr.internal.ShaderGenerators

/** Bound reference to [ShaderGenerators.fontImageMapVertexShader] on the given receiver. */
internal class FontImageMapVertexShaderGenerator(
    receiver: Any?
) : FunctionReferenceImpl(
    1,
    receiver,
    ShaderGenerators::class.java,
    "fontImageMapVertexShader",
    "fontImageMapVertexShader(Lorg/openrndr/draw/ShadeStructure;)Ljava/lang/String;",
    0
), Function1<ShadeStructure, String> {
    /**
     * The receiver is held as Any? and cast on every call, so a receiver that is not a
     * ShaderGenerators fails with ClassCastException only when invoked, not at construction.
     */
    override fun invoke(shadeStructure: ShadeStructure) =
        (receiver as ShaderGenerators).fontImageMapVertexShader(shadeStructure)
}
