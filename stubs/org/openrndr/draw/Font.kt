// Stands in for OPENRNDR's font maps, which can't be had here: no glyphs are rendered, metrics are plausible numbers.
package org.openrndr.draw

import org.openrndr.Program
import org.openrndr.shape.IntRectangle

class GlyphMetrics(val advanceWidth: Double, val xBitmapShift: Double, val yBitmapShift: Double)

/**
 * A font of [size] whose every glyph (characters 32 to 255) advances 0.6 * size, with ascender 0.8 * size and
 * descender 0.2 * size; [map] places each glyph in a 16 by 14 grid of cells in [texture].
 */
class FontImageMap(val size: Double, val contentScale: Double) {
    val ascenderLength = 0.8 * size
    val descenderLength = 0.2 * size
    val height = ascenderLength + descenderLength
    private val cell = Math.ceil(size * contentScale).toInt()
    private val characters = (32..255).map { it.toChar() }
    val texture = ColorBuffer(16 * cell, 14 * cell)
    val glyphMetrics = characters.associateWith { GlyphMetrics(0.6 * size, 0.0, -ascenderLength) }
    val map: Map<Char, IntRectangle> = characters.associateWith {
        IntRectangle((it.code - 32) % 16 * cell, (it.code - 32) / 16 * cell, (0.6 * size * contentScale).toInt(), cell)
    }

    fun characterWidth(character: Char) = 0.6 * size}

fun loadFont(fileOrUrl: String, size: Double, contentScale: Double = 1.0) = FontImageMap(size, contentScale)

fun Program.loadFont(fileOrUrl: String, size: Double) = FontImageMap(size, 1.0)
