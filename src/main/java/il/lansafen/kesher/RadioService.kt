package il.lansafen.kesher

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.IBinder

/**
 * Foreground service that keeps the radio alive while Net runs: an ongoing notification showing
 * the text given to [ensure], and NetworkReadyCallback as the default-network callback, so that
 * Api's rotor is reset whenever a network comes back.
 */
class RadioService : Service() {
    private val netReady = NetworkReadyCallback()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        cm().registerDefaultNetworkCallback(netReady)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        val n = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(intent?.getStringExtra(EXTRA_TEXT) ?: "")
            .setOngoing(true)
            .build()
        // The types the manifest declares apply (no explicit type here).
        startForeground(NOTE_ID, n)
        // Net starts it again when the app runs; a restart by the system alone would show a stale text.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        runCatching { cm().unregisterNetworkCallback(netReady) }
        super.onDestroy()
    }

    private fun cm() = getSystemService(ConnectivityManager::class.java)!!

    companion object {
        private const val CHANNEL = "radio"
        private const val NOTE_ID = 1
        private const val EXTRA_TEXT = "text"

        /** Starts the service (or updates its notification) showing [text]. */
        fun ensure(ctx: Context, text: String) {
            ctx.startForegroundService(Intent(ctx, RadioService::class.java).putExtra(EXTRA_TEXT, text))
        }

        fun halt(ctx: Context) {
            ctx.stopService(Intent(ctx, RadioService::class.java))
        }
    }
}
