// Stands in for OPENRNDR's colour buffers and render targets, which can't be had here: they keep sizes and settings, hold no pixels.
package org.openrndr.draw

import org.openrndr.color.ColorRGBa
import org.openrndr.shape.IntRectangle
import org.openrndr.shape.Rectangle
import java.io.File
import javax.imageio.ImageIO

enum class ColorFormat { R, RG, RGB, RGBa }
enum class ColorType { UINT8, FLOAT16, FLOAT32 }
enum class MagnifyingFilter { NEAREST, LINEAR }
enum class MinifyingFilter { NEAREST, LINEAR, LINEAR_MIPMAP_LINEAR }
enum class WrapMode { CLAMP_TO_EDGE, REPEAT }

sealed class BufferMultisample {
    object Disabled : BufferMultisample()
    class SampleCount(val sampleCount: Int) : BufferMultisample()
}

class ColorBuffer(
    val width: Int,
    val height: Int,
    val contentScale: Double = 1.0,
    val format: ColorFormat = ColorFormat.RGBa,
    val type: ColorType = ColorType.UINT8,
    val multisample: BufferMultisample = BufferMultisample.Disabled
) {
    val effectiveWidth: Int get() = (width * contentScale).toInt()
    val effectiveHeight: Int get() = (height * contentScale).toInt()
    val bounds: Rectangle get() = Rectangle(0.0, 0.0, width.toDouble(), height.toDouble())
    var wrapU = WrapMode.CLAMP_TO_EDGE
    var wrapV = WrapMode.CLAMP_TO_EDGE
    var filterMin = MinifyingFilter.LINEAR
    var filterMag = MagnifyingFilter.LINEAR

    fun filter(min: MinifyingFilter, mag: MagnifyingFilter) {
        filterMin = min
        filterMag = mag
    }

    fun generateMipmaps() {}
    fun bind(unit: Int) {}

    /**
     * This stub's copyTo copies nothing, unlike OPENRNDR, where it copies the source rectangle's
     * pixels at fromLevel into the target rectangle at toLevel.
     */
    fun copyTo(
        target: ColorBuffer, fromLevel: Int = 0, toLevel: Int = 0,
        sourceRectangle: IntRectangle = IntRectangle(0, 0, effectiveWidth, effectiveHeight),
        targetRectangle: IntRectangle = IntRectangle(0, 0, target.effectiveWidth, target.effectiveHeight)
    ) {}

    fun destroy() {}
}

fun colorBuffer(width: Int, height: Int, format: ColorFormat = ColorFormat.RGBa, type: ColorType = ColorType.UINT8) =
    ColorBuffer(width, height, 1.0, format, type)

/** A colour buffer of the image's size (read with javax.imageio, not decoded); a missing or unreadable image throws. */
fun loadImage(file: File): ColorBuffer {
    ImageIO.createImageInputStream(file.takeIf { it.isFile } ?: error("image not found: $file")).use { stream ->
        val reader = ImageIO.getImageReaders(stream).asSequence().firstOrNull() ?: error("unreadable image: $file")
        reader.input = stream
        return ColorBuffer(reader.getWidth(0), reader.getHeight(0)).also { reader.dispose() }
    }
}

/**
 * The string is always read as a file path in this stub, while OPENRNDR's loadImage also fetches
 * an image from a URL.
 */
fun loadImage(fileOrUrl: String) = loadImage(File(fileOrUrl))

class RenderTarget(
    val width: Int, val height: Int, val contentScale: Double = 1.0,
    val multisample: BufferMultisample = BufferMultisample.Disabled
) {
    val colorBuffers = mutableListOf<ColorBuffer>()

    fun colorBuffer(index: Int) = colorBuffers[index]
    fun bind() = stack.addLast(this)
    fun unbind() { stack.removeLast() }
    fun clearColor(index: Int, color: ColorRGBa) {}
    fun clearDepth() {}

    companion object {
        internal val stack = ArrayDeque<RenderTarget>()
        /** The window's target of the program being run. */
        internal var window = RenderTarget(640, 480)
        /** The last bound target, else the window's. */
        val active: RenderTarget get() = stack.lastOrNull() ?: window
    }
}

class RenderTargetBuilder(private val target: RenderTarget) {
    fun colorBuffer(format: ColorFormat = ColorFormat.RGBa, type: ColorType = ColorType.UINT8) {
        target.colorBuffers += ColorBuffer(target.width, target.height, target.contentScale, format, type, target.multisample)
    }
    fun colorBuffer(name: String, format: ColorFormat = ColorFormat.RGBa, type: ColorType = ColorType.UINT8) =
        colorBuffer(format, type)
    /**
     * Attaches nothing in this stub, whereas OPENRNDR adds a depth buffer to the render target.
     */
    fun depthBuffer() {}
}

fun renderTarget(
    width: Int, height: Int, contentScale: Double = 1.0, multisample: BufferMultisample = BufferMultisample.Disabled,
    builder: RenderTargetBuilder.() -> Unit
) = RenderTarget(width, height, contentScale, multisample).also { RenderTargetBuilder(it).builder() }
