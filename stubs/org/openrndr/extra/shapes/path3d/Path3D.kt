// Stands in for ORX's orx-shapes (path3d), which can't be had here.
package org.openrndr.extra.shapes.path3d

import org.openrndr.shape.Path3D
import org.openrndr.shape.Segment3D
import org.openrndr.shape.ShapeContour

/** The contour in the z = 0 plane. */
fun ShapeContour.toPath3D(): Path3D =
    Path3D.fromSegments(segments.map { s -> Segment3D(s.start.xy0, s.control.map { it.xy0 }, s.end.xy0) }, closed)
