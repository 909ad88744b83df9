/*
 * Wraps a list of BaseFoo values so kotlinx.serialization can encode and decode it as one object.
 */
package lab

import kotlinx.serialization.Serializable

@Serializable
class Foos(val foos: List<BaseFoo>)
