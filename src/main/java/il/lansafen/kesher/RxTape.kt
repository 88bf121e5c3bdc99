package il.lansafen.kesher

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.SystemClock
import java.io.ByteArrayOutputStream

/**
 * Keeps the last received transmission (who, when, its PCM16 mono and rate) and plays it back
 * through its own AudioTrack on request. PttClient records into it as it receives; the screen
 * replays and stops.
 */
object RxTape {
    private class Take(val who: String, val at: Long, val rate: Int, val pcm: ByteArray)

    private var rec: ByteArrayOutputStream? = null
    private var recWho = ""
    private var recAt = 0L
    private var recRate = 16000
    /** The client whose transmission [rec] holds; another client's frames and end leave it alone. */
    private var recBy: Any? = null
    @Volatile private var kept: Take? = null
    @Volatile private var track: AudioTrack? = null
    @Volatile private var playing: String? = null

    /** A received transmission starts: [who] speaks, heard by client [by]. */
    @Synchronized fun begin(who: String, sampleRate: Int, by: Any) {
        rec = ByteArrayOutputStream(); recWho = who; recRate = sampleRate; recAt = System.currentTimeMillis(); recBy = by
    }

    /** PCM16 of the transmission that [begin] started for [by]. */
    @Synchronized fun append(pcm: ByteArray, by: Any) { if (by === recBy) rec?.write(pcm) }

    /** [by]'s transmission ended; it replaces the kept one unless it carried no audio. */
    @Synchronized fun end(by: Any) {
        val r = rec?.takeIf { by === recBy } ?: return
        rec = null
        if (r.size() > 0) kept = Take(recWho, recAt, recRate, r.toByteArray())
    }

    /** Who spoke in the last kept transmission and when (ms), null when none is kept. */
    fun last(): Pair<String, Long>? = kept?.let { it.who to it.at }

    /** Plays the last transmission back; false when none is kept. */
    @Synchronized fun play(): Boolean {
        val t = kept ?: return false
        stop()
        val min = AudioTrack.getMinBufferSize(t.rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val tr = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(t.rate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(maxOf(min, t.rate / 5 * 2))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        track = tr; playing = t.who
        val t0 = SystemClock.elapsedRealtime()
        Thread({ feed(tr, t, t0) }, "rxtape").start()
        return true
    }

    // Writes the take in 100 ms chunks, waits until it has been heard (the track's position and
    // the clock both past its length; at most a second more), then frees the track.
    private fun feed(tr: AudioTrack, t: Take, t0: Long) {
        runCatching {
            tr.play()
            val chunk = t.rate / 10 * 2
            var off = 0
            while (track === tr && off < t.pcm.size) {
                val n = tr.write(t.pcm, off, minOf(chunk, t.pcm.size - off), AudioTrack.WRITE_BLOCKING)
                if (n <= 0) break
                off += n
            }
            val frames = t.pcm.size / 2
            val ms = frames * 1000L / t.rate
            while (track === tr) {
                val el = SystemClock.elapsedRealtime() - t0
                if (tr.playbackHeadPosition >= frames && el >= ms || el >= ms + 1000) break
                Thread.sleep(20)
            }
        }
        tr.release()
        synchronized(this) { if (track === tr) { track = null; playing = null } }
    }

    /** Stops a playback at once. */
    @Synchronized fun stop() {
        val tr = track ?: return
        track = null; playing = null
        // Silences it now; the feeding thread sees the change and releases the track.
        runCatching { tr.pause(); tr.flush() }
    }

    /** Who is being played back, null when nothing is. */
    fun nowPlaying(): String? = playing
}
