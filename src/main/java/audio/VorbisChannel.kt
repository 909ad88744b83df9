/*
 * Decodes the whole Ogg file into 16-bit PCM, loads it into one OpenAL buffer on one source and
 * starts playing at construction. Position, pitch and volume act on that source. The paused flag,
 * set only by pause and resume, decides whether a seek on a stopped source plays it again.
 */
package audio

import java.io.File
import java.nio.ByteBuffer
import java.nio.IntBuffer
import org.lwjgl.openal.AL
import org.lwjgl.openal.AL10.*
import org.lwjgl.openal.AL11.AL_SEC_OFFSET
import org.lwjgl.openal.ALC
import org.lwjgl.openal.ALC10.*
import org.lwjgl.stb.STBVorbis.stb_vorbis_decode_filename
import org.lwjgl.system.MemoryStack
import org.lwjgl.system.libc.LibCStdlib

/**
 * Decodes an Ogg Vorbis file whole (stb_vorbis) into one OpenAL buffer and starts playing it.
 * Without a sound card, OpenAL Soft plays to its null device when ALSOFT_DRIVERS=null.
 */
class VorbisChannel(val file: File) : Channel {
    private val source: Int
    val duration: Double

    var paused = false
        private set

    init {
        val device = alcOpenDevice(null as ByteBuffer?)
        check(device != 0L) {
            "cannot open an audio device to play '${file.path}' (without a sound card set ALSOFT_DRIVERS=null)"
        }
        val context = alcCreateContext(device, null as IntBuffer?)
        alcMakeContextCurrent(context)
        AL.createCapabilities(ALC.createCapabilities(device))

        source = MemoryStack.stackPush().use { stack ->
            val channels = stack.mallocInt(1)
            val sampleRate = stack.mallocInt(1)
            val pcm = requireNotNull(stb_vorbis_decode_filename(file.path, channels, sampleRate)) {
                "cannot decode '${file.path}' as Ogg Vorbis"
            }
            // The decoded buffer counts samples over all channels, so dividing by channels times
            // rate gives seconds: 882000 stereo samples at 44100 Hz give 10.0.
            duration = pcm.remaining().toDouble() / (channels[0] * sampleRate[0])
            val buffer = alGenBuffers()
            alBufferData(buffer, if (channels[0] == 1) AL_FORMAT_MONO16 else AL_FORMAT_STEREO16, pcm, sampleRate[0])
            // The decoder's memory comes from malloc and is freed here once alBufferData has
            // copied it into the OpenAL buffer.
            LibCStdlib.free(pcm)
            alGenSources().also { alSourcei(it, AL_BUFFER, buffer) }
        }
        alSourcePlay(source)
    }

    // a source that played to its end stays at the end
    override var position: Double
        get() = if (alGetSourcei(source, AL_SOURCE_STATE) == AL_STOPPED) duration else alGetSourcef(source, AL_SEC_OFFSET).toDouble()
        set(value) {
            // A seek to or past the end stops the source, so the getter then reports the duration.
            if (value >= duration) { alSourceStop(source); return }
            val stopped = alGetSourcei(source, AL_SOURCE_STATE) == AL_STOPPED
            alSourcef(source, AL_SEC_OFFSET, value.coerceIn(0.0, duration).toFloat())
            // Only a source that was stopped, and not paused by the user, starts again. A paused
            // source keeps the new offset until resume.
            if (stopped && !paused) alSourcePlay(source)
        }

    override var pitch: Double = 1.0
        set(value) {
            field = value
            alSourcef(source, AL_PITCH, value.toFloat())
        }

    override var volume: Double = 1.0
        set(value) {
            field = value
            alSourcef(source, AL_GAIN, value.toFloat())
        }

    override fun pause() {
        paused = true
        alSourcePause(source)
    }

    override fun resume() {
        paused = false
        alSourcePlay(source)
    }
}
