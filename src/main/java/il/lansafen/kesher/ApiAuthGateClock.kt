package il.lansafen.kesher

import android.os.SystemClock

/** Monotonic clock for the auth gate. */
internal object ApiAuthGateClock : () -> Long { override fun invoke() = SystemClock.elapsedRealtime() }
