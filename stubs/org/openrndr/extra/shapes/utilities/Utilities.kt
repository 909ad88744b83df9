// Stands in for ORX's orx-shapes (utilities), which can't be had here.
package org.openrndr.extra.shapes.utilities

import org.openrndr.shape.Segment2D
import org.openrndr.shape.ShapeContour

/** The contours joined end to end; gaps wider than [distanceTolerance] are bridged by straight segments. */
fun ShapeContour.Companion.fromContours(contours: List<ShapeContour>, closed: Boolean, distanceTolerance: Double = 1e-3): ShapeContour {
    val segments = mutableListOf<Segment2D>()
    for (c in contours.filter { !it.empty }) {
        val last = segments.lastOrNull()
        if (last != null && last.end.distanceTo(c.segments.first().start) > distanceTolerance) {
            segments.add(Segment2D(last.end, c.segments.first().start))
        }
        segments.addAll(c.segments)
    }
    return ShapeContour.fromSegments(segments, closed)
}
