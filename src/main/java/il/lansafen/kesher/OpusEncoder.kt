package il.lansafen.kesher

import android.util.Log

import io.github.jaredmdobson.concentus.OpusApplication

/**
 * Opus encode via concentus. Only the first 20ms frame of each buffer is
 * encoded; the rest is dropped rather than accumulated across calls. Returns
 * null on any failure so the caller can stay on PCM.
 */
class OpusEncoder(
    private val sampleRate: Int = 16000,
    private val channels: Int = 1,
    bitrate: Int = 24000
) {
    /**
     * 20 ms is sampleRate / 50 samples. At 16 kHz mono that is 320 samples, or 640 input bytes.
     */
    private val frameSamples = sampleRate / 50        // 20ms = 320 samples @ 16k
    private var enc: io.github.jaredmdobson.concentus.OpusEncoder? = null
    private val pcm = ShortArray(frameSamples)
    /**
     * 1275 bytes is the largest payload of a single Opus frame.
     */
    private val out = ByteArray(1275)
    private var failed = false
    val available: Boolean get() = !failed && enc != null

    init {
        try {
            val e = io.github.jaredmdobson.concentus.OpusEncoder(
                sampleRate, channels, OpusApplication.OPUS_APPLICATION_VOIP
            )
            e.setBitrate(bitrate); e.setUseVBR(false); e.setUseDTX(true)
            e.setComplexity(5); e.setForceChannels(channels)
            enc = e
            Log.i("Hamal360Field", "opus encoder ready (concentus, ${bitrate / 1000} kbps)")
        } catch (t: Throwable) {
            Log.w("Hamal360Field", "concentus init failed — staying on PCM", t)
            failed = true
        }
    }

    fun encode(buf: ByteArray, len: Int): ByteArray? {
        val e = enc ?: return null
        // Under one full frame of bytes, nothing is encoded.
        if (len < frameSamples * 2) return null
        return try {
            for (i in 0 until frameSamples) {
                // Little-endian PCM16. The low byte is masked and the high byte keeps its sign, so
                // 0x34, 0x12 gives 0x1234.
                val lo = buf[i * 2].toInt() and 0xFF
                val hi = buf[i * 2 + 1].toInt()
                pcm[i] = ((hi shl 8) or lo).toShort()
            }
            val n = e.encode(pcm, 0, frameSamples, out, 0, out.size)
            if (n <= 0) null else out.copyOf(n)
        } catch (t: Throwable) {
            // After any throw, available reports false.
            Log.w("Hamal360Field", "concentus encode failed — staying on PCM", t); failed = true; null
        }
    }

    /**
     * Dropping the encoder makes encode return null and available false.
     */
    fun release() { enc = null }
}
