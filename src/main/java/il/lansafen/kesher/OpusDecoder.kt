/*
 * Decodes Opus packets to PCM16 through a MediaCodec decoder that is created on first use.
 * ensure() builds it from opusHead() as csd-0 and nanos() values as csd-1 and csd-2. A failure
 * there sets failed, so every later call returns null. decode() queues one packet, then drains
 * whatever output is ready and publishes the output format through the volatile fields.
 */
package il.lansafen.kesher

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log

import java.nio.ByteBuffer

/**
 * Opus → PCM16 via Android's built-in MediaCodec, configured with an RFC 7845
 * OpusHead built from the constructor's sample rate and channel count.
 */
class OpusDecoder(private val sampleRate: Int = 16000, private val channels: Int = 1) {

    /**
     * Null until the first decode() and again after release().
     */
    private var codec: MediaCodec? = null
    /**
     * Once set, it is never cleared, so a device without an Opus decoder stops retrying.
     */
    private var failed = false
    /**
     * Set only on INFO_OUTPUT_FORMAT_CHANGED; until then outRate and outChannels hold the
     * constructor values.
     */
    @Volatile var formatKnown = false
        private set
    @Volatile var outRate: Int = sampleRate
        private set
    @Volatile var outChannels: Int = channels
        private set

    /**
     * RFC 7845 identification header, 19 bytes: the magic string, version, channels, 16-bit
     * pre-skip, 32-bit input rate little-endian, gain and mapping family. For example, 16000 =
     * 0x3E80 is written as 0x80, 0x3E, 0x00, 0x00.
     */
    private fun opusHead(): ByteBuffer {
        val b = ByteBuffer.allocate(19)
        b.put("OpusHead".toByteArray(Charsets.US_ASCII))
        b.put(1)                      // version
        b.put(channels.toByte())
        b.put(0); b.put(0)            // preskip (0)
        b.put((sampleRate and 0xFF).toByte())
        b.put((sampleRate shr 8 and 0xFF).toByte())
        b.put((sampleRate shr 16 and 0xFF).toByte())
        b.put((sampleRate shr 24 and 0xFF).toByte())
        b.put(0); b.put(0)            // gain
        b.put(0)                      // mapping (mono/stereo)
        // Resets position to 0 and limit to 19 so the codec reads the whole header.
        b.flip()
        return b
    }

    /**
     * Writes v as 8 little-endian bytes, the layout MediaCodec expects for the Opus csd-1 and
     * csd-2 nanosecond values.
     */
    private fun nanos(v: Long): ByteBuffer {
        val b = ByteBuffer.allocate(8)
        for (i in 0 until 8) b.put(((v shr (8 * i)) and 0xFF).toByte())
        b.flip()
        return b
    }

    private fun ensure(): MediaCodec? {
        if (failed) return null
        codec?.let { return it }
        return try {
            val f = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, sampleRate, channels)
            f.setByteBuffer("csd-0", opusHead())
            // csd-1 is codec delay, 0 to match pre-skip. csd-2 is seek pre-roll: 80,000,000 ns =
            // 80 ms.
            f.setByteBuffer("csd-1", nanos(0))
            f.setByteBuffer("csd-2", nanos(80_000_000))
            val c = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS)
            c.configure(f, null, null, 0)
            c.start()
            codec = c
            Log.i("Hamal360Field", "opus decoder started")
            c
        } catch (e: Exception) {
            Log.w("Hamal360Field", "opus decoder unavailable", e)
            failed = true
            null
        }
    }

    private val info = MediaCodec.BufferInfo()

    /** Returns decoded PCM16, or null if the codec is unavailable / no output. */
    fun decode(src: ByteArray, off: Int, len: Int): ByteArray? {
        val c = ensure() ?: return null
        return try {
            // Waits at most 2000 µs for a free input slot; if none is free, the packet is dropped.
            val ii = c.dequeueInputBuffer(2000)
            if (ii < 0) return null
            c.getInputBuffer(ii)?.let { ib -> ib.clear(); ib.put(src, off, len) }
            c.queueInputBuffer(ii, 0, len, 0, 0)
            var out: ByteArray? = null
            while (true) {
                // A timeout of 0 polls without blocking. Any other negative code ends the drain,
                // so output that is late comes out on a later call.
                val oi = c.dequeueOutputBuffer(info, 0)
                when {
                    oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val fmt = c.outputFormat
                        outRate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        outChannels = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        formatKnown = true
                        Log.i("Hamal360Field", "opus output format: ${outRate}Hz x${outChannels}")
                    }
                    oi >= 0 -> {
                        c.getOutputBuffer(oi)?.let { ob ->
                            if (info.size > 0) {
                                val arr = ByteArray(info.size)
                                ob.position(info.offset); ob.get(arr, 0, info.size)
                                // Buffers from one call are appended: two 640-byte buffers give
                                // 1280 bytes.
                                out = out?.plus(arr) ?: arr
                            }
                        }
                        // Returned even when empty, or the codec runs out of output slots.
                        c.releaseOutputBuffer(oi, false)
                    }
                    else -> break
                }
            }
            // Null when the packet was accepted but no output was ready yet.
            out
        } catch (e: Exception) {
            Log.w("Hamal360Field", "opus decode failed", e)
            null
        }
    }

    /**
     * Leaves failed unchanged, so the next decode() builds a fresh codec.
     */
    fun release() {
        runCatching { codec?.stop(); codec?.release() }
        codec = null
    }
}
