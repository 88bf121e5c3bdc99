package il.lansafen.kesher

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper

// Best-effort location from the GPS or network provider; any failure (e.g. no
// permission) is swallowed and leaves `last` unchanged.
class Loc(private val ctx: Context) {
    @Volatile var last: Location? = null
        private set

    private val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    private var on = false

    private val listener = object : LocationListener {
        override fun onLocationChanged(l: Location) {
            // Drops fixes older than the current one; a fix with an equal timestamp replaces it.
            if (last == null || l.time >= (last?.time ?: 0)) last = l
        }
        override fun onProviderEnabled(p: String) {}
        override fun onProviderDisabled(p: String) {}
        @Deprecated("Deprecated in interface")
        override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
    }

    fun start() {
        val mgr = lm ?: return
        try {
            val cached = mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: mgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            if (cached != null && cached.time >= (last?.time ?: 0)) last = cached
        } catch (e: Throwable) {}
        // The last-known fix is taken on every call unless it is older than the one held, even while
        // updates are already running.
        if (on) return
        var got = false
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            try {
                if (mgr.isProviderEnabled(p)) {
                    // At most every 5 s or 5 m, delivered on the main thread.
                    mgr.requestLocationUpdates(p, 5_000L, 5f, listener, Looper.getMainLooper()); got = true
                }
            } catch (e: Throwable) {}
        }
        // Stays false when no provider was enabled, so the next start() tries to register again.
        on = got
    }

    fun stop() {
        on = false
        try { lm?.removeUpdates(listener) } catch (e: Throwable) {}
    }
}
