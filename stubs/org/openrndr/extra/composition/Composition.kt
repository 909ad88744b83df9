// Stands in for ORX's orx-composition, which can't be had here.
package org.openrndr.extra.composition

import org.openrndr.color.ColorRGBa
import org.openrndr.math.Matrix44
import org.openrndr.shape.Shape

/** Fill, stroke and stroke weight of a node; null for none. */
data class Style(val fill: ColorRGBa? = null, val stroke: ColorRGBa? = null, val strokeWeight: Double? = null)

/** A node of the tree; its [style] is already resolved (the SVG loader applies inheritance while reading). */
abstract class CompositionNode {
    var id: String? = null
    var parent: CompositionNode? = null
    var transform: Matrix44 = Matrix44.IDENTITY
    var style = Style()

    val effectiveTransform: Matrix44 get() = (parent?.effectiveTransform ?: Matrix44.IDENTITY) * transform
    val effectiveFill: ColorRGBa? get() = style.fill
    val effectiveStroke: ColorRGBa? get() = style.stroke
    val effectiveStrokeWeight: Double? get() = style.strokeWeight
}

class GroupNode : CompositionNode() {
    val children = mutableListOf<CompositionNode>()
    fun add(node: CompositionNode) {
        node.parent = this
        children.add(node)
    }
}

class ShapeNode(var shape: Shape) : CompositionNode() {
    /** A node holding the shape with all transforms above it applied, with the same id and style. */
    fun flatten(): ShapeNode = ShapeNode(shape.transform(effectiveTransform)).also {
        it.id = id
        it.style = style
    }
}

class Composition(val root: CompositionNode) {
    /** Every shape node, depth first in document order. */
    fun findShapes(): List<ShapeNode> {
        fun collect(node: CompositionNode): List<ShapeNode> = when (node) {
            is ShapeNode -> listOf(node)
            is GroupNode -> node.children.flatMap { collect(it) }
            else -> emptyList()
        }
        return collect(root)
    }

    fun findShape(id: String): ShapeNode? = findShapes().firstOrNull { it.id == id }
}

/** A composition whose root group is filled by [draw]. */
fun drawComposition(draw: GroupNode.() -> Unit): Composition = Composition(GroupNode().apply(draw))
