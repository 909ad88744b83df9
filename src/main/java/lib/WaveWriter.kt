package lib

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

class WaveWriter(val channel: FileChannel) : AutoCloseable {
    var totalWritten = 0L
    var chunkSizePos = 0L

    fun writeHeader() {
        val bb = ByteBuffer.allocate(2000)
        bb.order(ByteOrder.nativeOrder())
        bb.put("RIFF".toByteArray())
        // Placeholder; the ByteBuffer overload of writeFrame rewrites it after each call.
        bb.putInt(4) // chunk size, replace this later
        bb.put("WAVE".toByteArray())
        bb.put("fmt ".toByteArray())
        bb.putInt(16) // subchunk1 size
        bb.putShort(3) // 1 pcm, 3 float, 6 a-law, 7 u-law format = 3
        bb.putShort(1) // channels
        bb.putInt(44100) // sample rate
        bb.putInt(44100 * 4) // byte rate (sampleRate * n channels * bytes per chan)
        bb.putShort(4) // block align = (bytes per chan * channels)
        bb.putShort(32) // bits per sample (4*8)
        bb.put("data".toByteArray())
        bb.putInt(0) // subchunk2size (numcharacters * numsamplepercharacter * channels * bytes per sample
        bb.flip()
        channel.write(bb)

        // The RIFF size counts everything after its own 8 header bytes.
        totalWritten += channel.position() - 8
        println("total written $totalWritten")

        // Points at the data chunk's size field, the last 4 header bytes.
        chunkSizePos = channel.position() - 4
    }

    /**
     * Appends the samples to the data chunk through the ByteBuffer overload, which updates the size
     * fields.
     */
    fun writeFrame(samples: FloatArray) {
        val bb = ByteBuffer.allocate(samples.size * 4)
        bb.order(ByteOrder.nativeOrder())
        for (f in samples) {
            bb.putFloat(f)
        }
        bb.flip()
        writeFrame(bb)
    }

    fun writeFrame(samples: ByteBuffer) {
        val bb = ByteBuffer.allocate(samples.remaining() + 8)
        bb.order(ByteOrder.nativeOrder())
        bb.put(samples)
        bb.flip()
        val written = channel.write(bb)
        val cp = channel.position()
        totalWritten += written

        // patch the RIFF chunk size and the data chunk size with the running total
        val bbSize = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder())
        bbSize.putInt(totalWritten.toInt())
        bbSize.flip()
        // The RIFF size is the running total, which includes the header bytes.
        channel.position(4)
        channel.write(bbSize)
        // The data chunk size counts the data bytes only, without the header.
        bbSize.clear()
        bbSize.putInt((totalWritten - (chunkSizePos - 4)).toInt())
        bbSize.flip()
        channel.position(chunkSizePos)
        channel.write(bbSize)

        // Restores the append position so the next frame follows the last one.
        channel.position(cp)

        println(totalWritten)
    }

    override fun close() {
        channel.close()
    }
}
