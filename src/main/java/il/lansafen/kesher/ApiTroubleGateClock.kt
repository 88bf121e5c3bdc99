package il.lansafen.kesher

import android.os.SystemClock

/** Monotonic clock for the trouble gate. */
internal object ApiTroubleGateClock : () -> Long { override fun invoke() = SystemClock.elapsedRealtime() }
