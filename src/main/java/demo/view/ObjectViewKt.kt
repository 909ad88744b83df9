package demo.view

import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * Declared for this file and not used in the shown code.
 */
private val logger = KotlinLogging.logger {}
