/*
 * Evaluates an expression string with optional constants and functions. Any error thrown during
 * evaluation yields null.
 */
package lib

import org.openrndr.extra.expressions.FunctionExtensions
import org.openrndr.extra.expressions.evaluateExpression

fun evaluateExpressionOrNull(expression: String, constants: Map<String, Double> = emptyMap(), functions: FunctionExtensions = FunctionExtensions.EMPTY): Double? {
    return try {
        evaluateExpression(expression, constants, functions)
    } catch (e: Throwable) {
        null
    }
}
