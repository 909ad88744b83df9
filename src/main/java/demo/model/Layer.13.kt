package demo.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Layer keeps its fcurves map private and is serializable; the nested Paint has its own separate
 * fcurves map.
 */
@Serializable
class Layer(
	private val fcurves: Map<String, String>,
) {
	// Paint settings of a layer; over merges them with a lower layer's, this layer's map entries winning.
	@Serializable
	data class Paint(
		val fcurves: Map<String, String> = emptyMap(),
		val inputs: Map<String, List<String>> = emptyMap(),
		val functions: Map<String, String> = emptyMap(),
		val image: String? = null,
		@SerialName("paint-style") val paintStyle: String? = null,
		@SerialName("depth-write") val depthWrite: Boolean? = null,
		@SerialName("depth-test") val depthTest: Boolean? = null,
	): Cascadable<Paint> {
		/**
		 * Map plus keeps the right-hand value on duplicate keys, so lower {a:1,b:2} with this
		 * {b:3} gives {a:1,b:3}; inputs lists are replaced whole, not concatenated.
		 */
		override infix fun over(lower: Paint): Paint = Paint(
			fcurves = lower.fcurves + fcurves,
			inputs = lower.inputs + inputs,
			functions = lower.functions + functions,
			image = over(image,lower.image),
			paintStyle = over(paintStyle,lower.paintStyle),
			depthWrite = over(depthWrite, lower.depthWrite),
			depthTest = over(depthTest, lower.depthTest),
		)
	}
}
