package il.lansafen.kesher

import android.os.SystemClock

/** Monotonic clock for the API rotor. */
internal object ApiRotorClock : () -> Long { override fun invoke() = SystemClock.elapsedRealtime() }
