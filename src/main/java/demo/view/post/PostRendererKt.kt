package demo.view.post

import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * Shared by PostRenderer and its Animation.
 */
internal val logger = KotlinLogging.logger {}
