// Stands in for ORX's orx-image-fit, which can't be had here.
package org.openrndr.extra.imageFit

import org.openrndr.draw.ColorBuffer
import org.openrndr.draw.Drawer
import org.openrndr.shape.Rectangle

/**
 * Draws [img] into [rectangle] keeping its aspect ratio: the image is cropped, centred, to fill
 * the rectangle.
 */
fun Drawer.imageFit(img: ColorBuffer, rectangle: Rectangle) {
    val iw = img.width.toDouble()
    val ih = img.height.toDouble()
    val scale = maxOf(rectangle.width / iw, rectangle.height / ih)
    val sw = rectangle.width / scale
    val sh = rectangle.height / scale
    image(img, Rectangle((iw - sw) * 0.5, (ih - sh) * 0.5, sw, sh), rectangle)
}
