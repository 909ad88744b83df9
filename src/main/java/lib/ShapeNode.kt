package lib

import org.openrndr.extra.composition.ShapeNode
import org.openrndr.shape.Shape
import org.openrndr.shape.ShapeContour

/**
 * Splits a flattened node into one node per compound. A contour that turns the way the first one
 * does starts a compound; the contours after it that turn the other way are its holes. Every node
 * keeps this node's style.
 */
fun ShapeNode.splitCompounds(): List<ShapeNode> {
    val outer = shape.contours.firstOrNull()?.winding
    val compounds = mutableListOf<MutableList<ShapeContour>>()
    for (contour in shape.contours) {
        if (contour.winding == outer) compounds.add(mutableListOf(contour)) else compounds.last().add(contour)
    }
    return compounds.map { ShapeNode(Shape(it)).also { node -> node.style = style } }
}
