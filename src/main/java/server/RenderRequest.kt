/*
 * Immutable, module-internal pair of a Double time and a String type.
 */
package server

internal class RenderRequest(val time:Double, val type: String)
