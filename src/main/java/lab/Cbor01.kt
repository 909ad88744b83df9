/*
 * Encodes a one-item list of Bla with kotlinx CBOR, writes the bytes to test.cbor, then decodes
 * the same bytes with Jackson's CBORMapper as an untyped value.
 */
package lab

import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.cbor.Cbor

fun main() {
    val b = Bla().apply {
        x = 5.0
        y = 3.9
    }
    val ba = Cbor.Default.encodeToByteArray(ListSerializer(Bla.serializer()), listOf(b))
    File("test.cbor").writeBytes(ba)
    val mapper = CBORMapper()
    val otherValue = mapper.readValue(ba, Any::class.java)
}
