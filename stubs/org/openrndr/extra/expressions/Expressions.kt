// Stands in for ORX orx-expressions, which can't be had here.
package org.openrndr.extra.expressions

import org.openrndr.extra.expressions.typed.compileTypedExpression

/** Functions of 0 to 3 doubles, callable by name from expressions. */
class FunctionExtensions(
    val functions0: Map<String, () -> Double> = emptyMap(),
    val functions1: Map<String, (Double) -> Double> = emptyMap(),
    val functions2: Map<String, (Double, Double) -> Double> = emptyMap(),
    val functions3: Map<String, (Double, Double, Double) -> Double> = emptyMap(),
) {
    companion object {
        val EMPTY = FunctionExtensions()
    }
}

/** Arithmetic (+ - * / %, parentheses, unary minus) over numbers, the constants' names and function calls. */
fun evaluateExpression(expression: String, constants: Map<String, Double> = emptyMap(), functions: FunctionExtensions = FunctionExtensions.EMPTY): Double =
    (compileTypedExpression(expression).invoke { n ->
        constants[n] ?: functions.functions0[n] ?: functions.functions1[n] ?: functions.functions2[n] ?: functions.functions3[n]
    } as Number).toDouble()
