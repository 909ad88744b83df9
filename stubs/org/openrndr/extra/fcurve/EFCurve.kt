// Stands in for ORX orx-fcurve (efcurve), which can't be had here.
package org.openrndr.extra.fcurve

import org.openrndr.extra.expressions.FunctionExtensions
import org.openrndr.extra.expressions.evaluateExpression

private val expression = Regex("\\{([^{}]*)\\}")
private val repetition = Regex("\\|([^|]*)\\|\\[([^\\]]*)\\]")

/**
 * Expands extended fcurve text to fcurve text: `#` starts a comment to the end of the line,
 * `|body|[n]` repeats body n times (n a number or expression) with `it` the repetition index, and
 * `{expr}` is replaced by the value of the expression over the constants and functions.
 */
fun efcurve(text: String, constants: Map<String, Double> = emptyMap(), functions: FunctionExtensions = FunctionExtensions.EMPTY): String {
    fun expand(s: String, c: Map<String, Double>) =
        expression.replace(s) { evaluateExpression(it.groupValues[1], c, functions).toString() }
    val uncommented = text.lines().joinToString("\n") { it.substringBefore('#') }
    val repeated = repetition.replace(uncommented) { m ->
        val n = evaluateExpression(m.groupValues[2], constants, functions).toInt()
        (0 until n).joinToString(" ") { i -> expand(m.groupValues[1], constants + ("it" to i.toDouble())) }
    }
    return expand(repeated, constants)
}
