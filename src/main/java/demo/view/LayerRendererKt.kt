package demo.view

import io.github.oshai.kotlinlogging.KotlinLogging
import org.openrndr.color.ColorRGBa

/**
 * Component-wise product of two colours, including alpha.
 */
internal operator fun ColorRGBa.times(other: ColorRGBa) : ColorRGBa {
    return ColorRGBa(this.r*other.r, this.g*other.g, this.b*other.b, this.alpha*other.alpha)
}

/**
 * Declared for this file and not used in the shown code.
 */
private val logger = KotlinLogging.logger {}
