/*
 * Sealed serializable hierarchy whose subclasses are tagged "lemon" or "vanilla" when serialized
 * polymorphically as BaseFoo.
 */
package lab

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class BaseFoo {
    @Serializable
    @SerialName("lemon")
    data class LemonFoo(
        val bla: Int
    ) : BaseFoo()

    @Serializable
    @SerialName("vanilla")
    data class VanillaFoo(
        val bla: Int
    ) : BaseFoo()
}
