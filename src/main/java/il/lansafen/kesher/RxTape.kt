package il.lansafen.kesher

// SKELETON: to be written for real (issue "RxTape"): keeps the last received transmission.
object RxTape {
    /** A received transmission starts: [who] speaks. */
    fun begin(who: String, sampleRate: Int) {}
    /** PCM16 of the transmission that [begin] started. */
    fun append(pcm: ByteArray) {}
    /** The transmission ended. */
    fun end() {}
    /** Who spoke in the last kept transmission and when (ms), null when none is kept. */
    fun last(): Pair<String, Long>? = null
    /** Plays the last transmission back; false when none is kept. */
    fun play(): Boolean = false
    fun stop() {}
    /** Who is being played back, null when nothing is. */
    fun nowPlaying(): String? = null
}
