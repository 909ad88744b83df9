// Stands in for ORX orx-expressions (typed), which can't be had here.
package org.openrndr.extra.expressions.typed

import kotlin.math.*
import org.openrndr.math.Vector2

/** A parsed expression: evaluates against a context that gives the value of a name. */
typealias TypedExpression = ((String) -> Any?) -> Any?

private val builtins: Map<String, Any> = mapOf(
    "sin" to { x: Double -> sin(x) }, "cos" to { x: Double -> cos(x) }, "tan" to { x: Double -> tan(x) },
    "abs" to { x: Double -> abs(x) }, "sqrt" to { x: Double -> sqrt(x) }, "exp" to { x: Double -> exp(x) },
    "floor" to { x: Double -> floor(x) }, "ceil" to { x: Double -> ceil(x) }, "round" to { x: Double -> round(x) },
    "min" to { a: Double, b: Double -> min(a, b) }, "max" to { a: Double, b: Double -> max(a, b) },
    "pow" to { a: Double, b: Double -> a.pow(b) }, "PI" to PI, "vec2" to { x: Double, y: Double -> Vector2(x, y) },
)

private fun num(v: Any?): Any? = if (v is Number && v !is Double) v.toDouble() else v

@Suppress("UNCHECKED_CAST")
private fun member(o: Any?, name: String): Any? = num(when (o) {
    is Map<*, *> -> o[name]
    is Function1<*, *> -> (o as (String) -> Any?)(name)
    is List<*> -> if (name == "size") o.size else o[name.toInt()]
    else -> o!!.javaClass.getMethod("get" + name.replaceFirstChar { it.uppercase() }).invoke(o)
})

/** A dotted name is asked of the context whole first, then by ever shorter prefixes with member reads for the rest. */
private fun lookup(context: (String) -> Any?, name: String): Any? {
    val parts = name.split('.')
    for (n in parts.size downTo 1) {
        val v = try { context(parts.take(n).joinToString(".")) } catch (e: Exception) { null } ?: continue
        return parts.drop(n).fold(num(v)) { o, p -> member(o, p) }
    }
    // Only the names in builtins are known here, while ORX's expressions also offer further
    // functions, such as log and atan2; in this stub those end in the unknown-name error.
    return builtins[name] ?: error("unknown name '$name'")
}

@Suppress("UNCHECKED_CAST")
private fun call(f: Any?, a: List<Any?>): Any? = num(when (a.size) {
    0 -> (f as () -> Any?)()
    1 -> (f as (Any?) -> Any?)(a[0])
    2 -> (f as (Any?, Any?) -> Any?)(a[0], a[1])
    else -> (f as (Any?, Any?, Any?) -> Any?)(a[0], a[1], a[2])
})

private fun binary(op: String, a: Any?, b: Any?): Any? = when (op) {
    "==" -> a == b
    "!=" -> a != b
    "+" -> if (a is String || b is String) "$a$b" else (a as Double) + (b as Double)
    "-" -> (a as Double) - (b as Double)
    "*" -> (a as Double) * (b as Double)
    "/" -> (a as Double) / (b as Double)
    "%" -> (a as Double) % (b as Double)
    "<" -> (a as Double) < (b as Double)
    ">" -> (a as Double) > (b as Double)
    "<=" -> (a as Double) <= (b as Double)
    else -> (a as Double) >= (b as Double)
}

private val levels = listOf(listOf("||"), listOf("&&"), listOf("==", "!="), listOf("<=", ">=", "<", ">"), listOf("+", "-"), listOf("*", "/", "%"))

/** Recursive descent: ternary, || && == != < > <= >= + - * / %, unary - and !, literals, [list], names, calls, [index], .member. */
private class Parser(val s: String) {
    var i = 0
    fun peek(t: String): Boolean { while (i < s.length && s[i].isWhitespace()) i++; return s.startsWith(t, i) }
    fun eat(t: String) = peek(t).also { if (it) i += t.length }
    fun expect(t: String) = require(eat(t)) { "expected '$t' at $i in '$s'" }
    fun isName(c: Char) = c.isLetterOrDigit() || c == '_'

    fun parse(): TypedExpression = ternary().also { peek(""); require(i == s.length) { "unexpected '${s.substring(i)}' in '$s'" } }

    fun ternary(): TypedExpression {
        val c = binary(0)
        if (!eat("?")) return c
        val a = ternary(); expect(":"); val b = ternary()
        return { ctx -> if (c(ctx) as Boolean) a(ctx) else b(ctx) }
    }

    fun binary(level: Int): TypedExpression {
        if (level == levels.size) return unary()
        var left = binary(level + 1)
        while (true) {
            val op = levels[level].firstOrNull { eat(it) } ?: return left
            val l = left
            val r = binary(level + 1)
            left = when (op) {
                "&&" -> { ctx -> l(ctx) as Boolean && r(ctx) as Boolean }
                "||" -> { ctx -> l(ctx) as Boolean || r(ctx) as Boolean }
                else -> { ctx -> binary(op, l(ctx), r(ctx)) }
            }
        }
    }

    fun unary(): TypedExpression = when {
        eat("-") -> unary().let { e -> { ctx -> -(e(ctx) as Double) } }
        eat("!") -> unary().let { e -> { ctx -> !(e(ctx) as Boolean) } }
        else -> postfix(primary())
    }

    fun postfix(e: TypedExpression): TypedExpression = when {
        eat("(") -> {
            val args = mutableListOf<TypedExpression>()
            if (!eat(")")) do args += ternary() while (eat(","))
            if (args.isNotEmpty()) expect(")")
            postfix { ctx -> call(e(ctx), args.map { it(ctx) }) }
        }
        eat("[") -> ternary().let { x -> expect("]"); postfix { ctx ->
            when (val o = e(ctx)) { is List<*> -> num(o[(x(ctx) as Double).toInt()]); else -> num((o as Map<*, *>)[x(ctx)]) }
        } }
        peek(".") && i + 1 < s.length && isName(s[i + 1]) -> { i++; val n = name(); postfix { ctx -> member(e(ctx), n) } }
        else -> e
    }

    fun name(): String { val b = i; while (i < s.length && isName(s[i])) i++; return s.substring(b, i) }

    fun primary(): TypedExpression {
        require(peek("") && i < s.length) { "unexpected end of '$s'" }
        val c = s[i]
        return when {
            eat("(") -> ternary().also { expect(")") }
            eat("[") -> {
                val items = mutableListOf<TypedExpression>()
                if (!eat("]")) { do items += ternary() while (eat(",")); expect("]") }
                { ctx -> items.map { it(ctx) } }
            }
            c == '\'' || c == '"' -> {
                val e = s.indexOf(c, i + 1).also { require(it > 0) { "unterminated string in '$s'" } }
                val v = s.substring(i + 1, e); i = e + 1; { _ -> v }
            }
            c.isDigit() || c == '.' -> {
                val v = Regex("(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?").matchAt(s, i)!!.value
                i += v.length; val d = v.toDouble(); { _ -> d }
            }
            c.isLetter() || c == '_' -> {
                var n = name()
                while (i + 1 < s.length && s[i] == '.' && isName(s[i + 1])) { i++; n += "." + name() }
                when (n) { "true" -> { _ -> true }; "false" -> { _ -> false }; else -> { ctx -> lookup(ctx, n) } }
            }
            else -> error("unexpected '$c' at $i in '$s'")
        }
    }
}

/** Parses the expression once; evaluate the result with a context. */
fun compileTypedExpression(expression: String): TypedExpression = Parser(expression).parse()

/** Evaluates with [constants] giving the value of each name: numbers (as Double), strings, booleans, lists, maps, functions. */
fun evaluateTypedExpression(expression: String, constants: (String) -> Any?): Any? =
    compileTypedExpression(expression)(constants)

@JvmName("evaluateTypedExpressionOf")
fun String.evaluateTypedExpression(constants: (String) -> Any?): Any? = evaluateTypedExpression(this, constants)

/** A function of one argument, named [parameter0] in the expression; null when the expression doesn't parse. */
fun <T0, R> String.compileFunction1OrNull(parameter0: String, constants: (String) -> Any?): ((T0) -> R)? {
    val e = try { compileTypedExpression(this) } catch (e: Exception) { return null }
    @Suppress("UNCHECKED_CAST")
    return { x -> e { n -> if (n == parameter0) x else constants(n) } as R }
}
