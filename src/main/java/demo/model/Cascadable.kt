package demo.model

import kotlinx.serialization.Serializable

/**
 * A value that can be put over a lower one of its kind: where the upper value is set it wins,
 * where it is not the lower one shows through.
 */
interface Cascadable<T> {
    infix fun over(lower: T): T
}

/** The upper value wins where it is set. */
infix fun <T> T?.over(lower: T?): T? = this ?: lower

/** Two set values cascade into one; otherwise the one that is set wins. */
infix fun <T : Cascadable<T>> T?.over(lower: T?): T? = if (this != null && lower != null) this over lower else this ?: lower

@JvmName("overOf")
fun <T> over(upper: T?, lower: T?): T? = upper over lower

/**
 * The bottom value that the values above it are put over.
 */
@Serializable
data class Cascade<T : Cascadable<T>>(val bottom: T)
