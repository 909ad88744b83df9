/*
 * Encodes the first VanillaFoo of a Foos list to JSON through the BaseFoo serializer and prints
 * it.
 */
package lab

import kotlinx.serialization.json.Json

fun main() {

    val foos = Foos(listOf(
            BaseFoo.VanillaFoo(1),
            BaseFoo.VanillaFoo(2)
    ))

    val vfoo = foos.foos[0]

    val p  = Json.encodeToString(BaseFoo.serializer(), vfoo)
    println(p)

}
