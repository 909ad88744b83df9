// Stands in for ORX orx-expressions, which can't be had here.
package org.openrndr.extra.expressions

import org.openrndr.extra.expressions.typed.compileTypedExpression

/** Functions of one double, callable by name from expressions. */
class FunctionExtensions(
    val functions1: Map<String, (Double) -> Double> = emptyMap(),
) {
    companion object {
        val EMPTY = FunctionExtensions()
    }
}

/** Arithmetic (+ - * / %, parentheses, unary minus) over numbers, the constants' names and function calls. */
fun evaluateExpression(expression: String, constants: Map<String, Double>, functions: FunctionExtensions): Double =
    (compileTypedExpression(expression).invoke { n ->
        constants[n] ?: functions.functions1[n]
    } as Number).toDouble()
