package il.lansafen.kesher

import android.os.SystemClock

/** Key codes and broadcast actions of the 360° hardware keys, plus a latch so
 *  a hard key arms TX exactly once per press. */
object PttKeys {
    /**
     * Any of these key codes arms TX.
     */
    val PTT = setOf(266, 79, 85, 134, 103, 105, 220, 280, 281, 285, 137, 138, 1015, 17, 228)
    val SOS = setOf(267); val CHANNEL_UP = setOf(270); val CHANNEL_DOWN = setOf(271)

    val TX_START = setOf("android.intent.action.PTT.down", "il.lansafen.bridge.PTT.down",
        "com.shli.tx.start", "com.shli.ptt.down", "com.shli.interphone.PTT_DOWN", "com.oem.ptt.START_IN")
    val TX_END = setOf("android.intent.action.PTT.up", "il.lansafen.bridge.PTT.up",
        "com.shli.tx.end", "com.shli.tx.stop", "com.shli.ptt.up", "com.shli.interphone.PTT_UP", "com.oem.ptt.END_IN")
    val SOS_DOWN = setOf("android.intent.action.SOS.down")
    val SOS_UP = setOf("android.intent.action.SOS.up")
    val CH_UP = setOf("android.intent.action.CHANNELUP.down")
    val CH_DOWN = setOf("android.intent.action.CHANNELDOWN.down")
    /**
     * A flat list of every action, in a form suited to a single receiver filter.
     */
    val ALL_ACTIONS = (TX_START + TX_END + SOS_DOWN + SOS_UP + CH_UP + CH_DOWN).toList()

    /** Debounces press→release transitions. A press while already down, or
     *  within BOUNCE_MS of the last release, is suppressed, never delayed. */
    class Latch(private val now: () -> Long = SystemClock::uptimeMillis) {
        private var down = false
        private var lastUpAt = 0L

        @Synchronized fun press(): Boolean {
            if (down) return false                       // continuation of a hold
            // lastUpAt starts at 0, so with the default clock the first press always passes.
            if (now() - lastUpAt < BOUNCE_MS) return false // contact bounce after UP
            down = true; return true
        }
        // This always returns true, even with no press before it, and it restarts the bounce
        // window.
        @Synchronized fun release(): Boolean { down = false; lastUpAt = now(); return true }
        // This leaves lastUpAt unchanged, so the next press faces no fresh bounce window.
        @Synchronized fun clear() { down = false }

        private companion object { const val BOUNCE_MS = 8L }
    }
}
