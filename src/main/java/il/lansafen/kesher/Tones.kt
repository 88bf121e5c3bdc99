/*
 * Plays three short push-to-talk cues from a two-stream SoundPool whose audio usage is voice
 * communication when the vehicle flag is set and media otherwise. All three clips start loading at
 * construction, and the load-complete listener records each successfully loaded sample id in a
 * shared set. play consults that set, so a cue requested before its clip has loaded is silently
 * skipped. Volume comes from the netVolume callback on every play, scaled by a fixed gain. Call
 * release when done with the instance.
 */
package il.lansafen.kesher

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.SystemClock
import android.util.Log

/**
 * Kesher audio cues. Plays the bundled PTT chirps via SoundPool.
 */
class Tones(ctx: Context, vehicle: Boolean = false, private val netVolume: () -> Float = { 1f }) {
    // SoundPool.play() does NOT await pool.load() - playing before a clip finishes
    // loading is silent. Track load completion so only loaded ids are played.
    private val pool: SoundPool = SoundPool.Builder().setMaxStreams(2)
        .setAudioAttributes(AudioAttributes.Builder()
            .setUsage(if (vehicle) AudioAttributes.USAGE_VOICE_COMMUNICATION
                      else AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
        .build()
    // Shared between the load listener and play, so every access goes through synchronized(ready).
    private val ready = HashSet<Int>()

    init {
        // Status 0 means success; a clip that fails to load never enters the set, so its cue stays
        // silent for the life of this instance.
        pool.setOnLoadCompleteListener { _, sampleId, status ->
            if (status == 0) synchronized(ready) { ready.add(sampleId) }
        }
    }
    // The loads come after the listener: a load that completes while none is set is not reported.
    // load returns a sample id immediately while decoding continues in the background, so the id
    // may not yet be playable.
    private val txStart = pool.load(ctx, R.raw.tone_tx_start, 1)
    private val txEnd = pool.load(ctx, R.raw.tone_tx_end, 1)
    private val rxStart = pool.load(ctx, R.raw.tone_rx_start, 1)

    private fun play(id: Int) {
        synchronized(ready) { if (id !in ready) return }
        // For example, netVolume 1 gives 0.30 and netVolume 5 gives 1.5, clamped to 1; a negative
        // value clamps to 0.
        val v = (netVolume() * TONE_GAIN).coerceIn(0f, 1f)
        // The arguments are equal left and right volume, priority 1, no loop, and normal playback
        // rate.
        pool.play(id, v, v, 1, 0, 1f)
        if (id == txStart)
            Log.i("Hamal360Field", "TXGATE tone play t=${SystemClock.elapsedRealtime()}")
    }

    fun txStart() = play(txStart)
    fun txEnd() = play(txEnd)
    fun rxStart() = play(rxStart)

    // Duration of the PTT down-gate that follows the start tone.
    val txStartGateMs = 450L

    // Frees the pool and its loaded clips; do not play cues after this.
    fun release() = pool.release()

    private companion object {
        // Tone level relative to the net volume.
        const val TONE_GAIN = 0.30f
    }
}
