/*
 * Compiles an expression in t, falling back to a constant default.
 */
package demo.view

import org.openrndr.extra.expressions.typed.compileFunction1OrNull

fun <T0, R> String.compile1(defaultValue: R, constants: (String) -> Any?): (T0) -> R = this.compileFunction1OrNull(
  "t",
  constants,
) ?: { _ -> defaultValue }
