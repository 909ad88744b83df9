/*
 * Tests file and text helpers: a float WAV writer, an SRT subtitle reader, and expression
 * evaluation inside fcurve text, with fallbacks that report each error.
 */
package lib

import org.openrndr.extra.expressions.FunctionExtensions
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

class TextAndFileRulesTest {
    @Test
    fun `WaveWriter writes a float WAV header whose sizes follow the frames written`() {
        val file = Files.createTempFile("wave", ".wav")
        WaveWriter(FileChannel.open(file, StandardOpenOption.WRITE)).use { w ->
            w.writeHeader()
            val samples = ByteBuffer.allocate(200).order(ByteOrder.nativeOrder())
            repeat(50) { samples.putFloat(it.toFloat()) }
            w.writeFrame(samples.flip())
            // 100 floats of 4 bytes make 400 data bytes; with the 44-byte header the file is 444
            // bytes.
            w.writeFrame(FloatArray(50) { 50f + it }) // the array overload appends the same way
        }
        val b = ByteBuffer.wrap(Files.readAllBytes(file)).order(ByteOrder.LITTLE_ENDIAN)
        Files.delete(file)
        assertEquals(444, b.limit())
        assertEquals(listOf("RIFF", "WAVE", "fmt ", "data"), listOf(0, 8, 12, 36).map { String(ByteArray(4) { i -> b[it + i] }) })
        // The RIFF size leaves out its 8-byte tag and size field: 444 - 8 = 436.
        assertEquals(b.limit() - 8, b.getInt(4), "RIFF size")
        // Format code 3 is IEEE float in the WAV format field, with a channel count of 1.
        assertEquals(listOf(3, 1), listOf(b.getShort(20).toInt(), b.getShort(22).toInt()), "float, mono")
        assertEquals(listOf(44100, 44100 * 4), listOf(b.getInt(24), b.getInt(28)), "sample and byte rate")
        assertEquals(400, b.getInt(40), "data size")
        // Offset 44 holds the first sample, 244 = 44 + 200 the first sample from the array, and
        // 440 the last sample, 99.
        assertEquals(listOf(0f, 50f, 99f), listOf(44, 244, 440).map { b.getFloat(it) })
    }

    @Test
    fun `readSRT reads times in seconds and the text lines of each block`() {
        val file = Files.createTempFile("subs", ".srt").toFile()
        // The lines end in CRLF, and an hour field is used: 01:00:01,500 is 3601.5 s. Text after
        // the second time on a timing line is ignored.
        file.writeText("1\r\n01:00:01,500 --> 01:00:03,250\r\nHello\r\nworld\r\n\r\n" +
                "2\r\n00:02:04,000 --> 00:02:05,000 X1:10\r\nBye\r\n")
        val subs = readSRT(file)
        file.delete()
        assertEquals(listOf(Subtitle(3601.5, 3603.25, listOf("Hello", "world")), Subtitle(124.0, 125.0, listOf("Bye"))), subs)
    }

    @Test
    fun `evaluateExpressionOrNull evaluates with constants and functions, and gives null on errors`() {
        val f = FunctionExtensions(functions1 = mapOf("f" to { x: Double -> x + 10.0 }))
        // 3 · 2 + f(1) = 6 + 11 = 17.
        assertEquals(17.0, evaluateExpressionOrNull("x * 2 + f(1)", mapOf("x" to 3.0), f))
        assertNull(evaluateExpressionOrNull("2 +"))
        // An unknown variable gives null, just as a syntax error does.
        assertNull(evaluateExpressionOrNull("y * 2"))
    }

    @Test
    fun `efcurve helpers look list constants up by truncated, clamped index and fall back on errors`() {
        val errors = mutableListOf<Throwable>()
        val fc = efcurveOrNull("M{l(1.9)} H1 M{l(-1)} H2 M{l(10)} H3 M{a} H4", mapOf("a" to 9.0),
            mapOf("l" to listOf(5.0, 6.0, 7.0))) { errors += it }!!
        // l(1.9) truncates to index 1 (6), l(-1) clamps to 0 (5), l(10) clamps to 2 (7), and {a}
        // is 9, each held over its unit span.
        assertEquals(listOf(6.0, 5.0, 7.0, 9.0), listOf(0.5, 1.5, 2.5, 3.5).map { fc.value(it) })
        assertNull(efcurveOrNull("M{1 +} H1") { errors += it })
        assertEquals(1, errors.size)
        assertEquals(2.0, efcurveOrDefault("M{1 +} H1", "M2 H1") { errors += it }.value(0.5))
        assertEquals(2, errors.size)
        // With both texts failing it throws, after reporting two more errors, taking the count
        // from 2 to 4.
        assertFailsWith<IllegalStateException> { efcurveOrDefault("M{1 +} H1", "Mx") { errors += it } }
        assertEquals(4, errors.size)
    }
}
