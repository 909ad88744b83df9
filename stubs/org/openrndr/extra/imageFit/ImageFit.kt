// Stands in for ORX's orx-image-fit, which can't be had here.
package org.openrndr.extra.imageFit

import org.openrndr.draw.ColorBuffer
import org.openrndr.draw.Drawer
import org.openrndr.shape.Rectangle

enum class FitMethod { Cover, Contain }

/**
 * Draws [img] into [rectangle] keeping its aspect ratio: Cover crops the image to fill the
 * rectangle, Contain shrinks it to fit; the positions (-1..1) place the crop or the image.
 * Returns the source and target rectangles.
 */
fun Drawer.imageFit(
    img: ColorBuffer, rectangle: Rectangle,
    horizontalPosition: Double = 0.0, verticalPosition: Double = 0.0,
    fitMethod: FitMethod = FitMethod.Cover
): Pair<Rectangle, Rectangle> {
    val iw = img.width.toDouble()
    val ih = img.height.toDouble()
    val scale = if (fitMethod == FitMethod.Cover) maxOf(rectangle.width / iw, rectangle.height / ih)
    else minOf(rectangle.width / iw, rectangle.height / ih)
    val hp = (horizontalPosition + 1.0) / 2.0
    val vp = (verticalPosition + 1.0) / 2.0
    val (source, target) = if (fitMethod == FitMethod.Cover) {
        val sw = rectangle.width / scale
        val sh = rectangle.height / scale
        Rectangle((iw - sw) * hp, (ih - sh) * vp, sw, sh) to rectangle
    } else {
        val tw = iw * scale
        val th = ih * scale
        img.bounds to Rectangle(rectangle.x + (rectangle.width - tw) * hp, rectangle.y + (rectangle.height - th) * vp, tw, th)
    }
    image(img, source, target)
    return source to target
}
