/*
 * Downscales the source, builds an integral image of it with FastIntegralImage, and hands the
 * full-size source and that integral image to FMInternal, which writes the target. The scaled
 * buffers persist between calls and are reallocated only when the requested size changes.
 */
package lib.fx

import org.openrndr.draw.ColorBuffer
import org.openrndr.draw.ColorType
import org.openrndr.draw.Filter1to1
import org.openrndr.draw.colorBuffer
import org.openrndr.extra.integralimage.FastIntegralImage
import org.openrndr.extra.parameters.DoubleParameter
import org.openrndr.shape.IntRectangle
import org.openrndr.shape.Rectangle

class FM : Filter1to1() {

    val fii = FastIntegralImage()
    val fm = FMInternal()
    /**
     * A fraction of the source size, so 0.25 on a 1920 by 1080 source gives a 480 by 270 working
     * buffer.
     */
    @DoubleParameter("scale", 0.05, 2.0)
    var scale = 0.25

    var scaledInput: ColorBuffer? = null
    var scaledOutput: ColorBuffer? = null

    override fun apply(source: Array<ColorBuffer>, target: Array<ColorBuffer>, clip: Rectangle?) {
        val reqWidth = (source[0].effectiveWidth * scale).toInt()
        val reqHeight = (source[0].effectiveHeight * scale).toInt()

        // This is also true on the first call, because a null buffer's width compares unequal to
        // reqWidth.
        if (scaledInput?.width != reqWidth || scaledInput?.height != reqHeight) {
            scaledInput?.destroy()
            scaledOutput?.destroy()
            scaledInput = null
            scaledOutput = null
        }

        if (scaledInput == null) {
            scaledInput = colorBuffer(reqWidth, reqHeight)
            // FLOAT32 storage keeps integral sums, which grow with image area, from being clipped.
            scaledOutput = colorBuffer(reqWidth, reqHeight, format = source[0].format, type = ColorType.FLOAT32)
        }

        // The differing source and target rectangles make copyTo scale the whole source into the
        // smaller buffer.
        source[0].copyTo(scaledInput!!, 0, 0, IntRectangle(0, 0, source[0].effectiveWidth, source[0].effectiveHeight), IntRectangle(0, 0, scaledInput!!.effectiveWidth, scaledInput!!.effectiveHeight))
        fii.apply(scaledInput!!, scaledOutput!!)
        // This must run after fii.apply, because scaledOutput has to hold the integral image
        // before fm reads it.
        fm.apply(source[0], scaledOutput!!, target[0])
    }
}
