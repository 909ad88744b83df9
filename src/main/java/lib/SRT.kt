package lib

import java.io.File

/** "hh:mm:ss,mmm" in seconds. */
private fun srtSeconds(time: String): Double {
    val (hours, minutes, seconds) = time.trim().substringBefore(' ').split(":")
    return hours.toInt() * 3600.0 + minutes.toInt() * 60.0 + seconds.replace(',', '.').toDouble()
}

/**
 * Reads a SubRip file: blocks, apart by blank lines, of a counter, a "start --> end" line and the
 * text lines. Times are in seconds.
 */
fun readSRT(file: File): List<Subtitle> =
    file.readText().removePrefix("\uFEFF").split(Regex("\\r?\\n[ \\t]*\\r?\\n")).mapNotNull { block ->
        val lines = block.lines().filter { it.isNotBlank() }
        val timing = lines.indexOfFirst { "-->" in it }
        if (timing < 0) null else {
            val (start, end) = lines[timing].split("-->")
            Subtitle(srtSeconds(start), srtSeconds(end), lines.drop(timing + 1))
        }
    }
