package demo.model

import kotlinx.serialization.Serializable

/**
 * Defaults must line up with keys by index; a shorter list leaves later keys without a default.
 */
@Serializable
data class Parameter(
    val type: String,
    val keys: List<String>,
    // one zero per key unless given
    val defaults: List<Double> = List(keys.size) { 0.0 }
)
