package il.lansafen.kesher

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.view.WindowManager

/** Wakes the screen when a transmission arrives and keeps it on until reception ends. */
object Screen {
    private const val CHECK_MS = 1000L
    private var lock: PowerManager.WakeLock? = null

    /**
     * Turns the screen on (over the lock screen) and keeps it on while [activity] receives, that
     * is while MainActivity.rxFrom is set; checked every second, then everything is cleared.
     */
    fun on(activity: Activity) {
        val w = activity.window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { activity.setShowWhenLocked(true); activity.setTurnScreenOn(true) }
        else @Suppress("DEPRECATION") w.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (lock?.isHeld != true) {
            val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
            // The window flags keep a visible screen on; this lock wakes one that is already off.
            @Suppress("DEPRECATION")
            lock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "kesher:rx")
                .apply { setReferenceCounted(false); acquire(10 * 60_000L) }
        }
        val check = object : Runnable {
            override fun run() {
                if ((activity as? MainActivity)?.rxFrom != null && !activity.isDestroyed) w.decorView.postDelayed(this, CHECK_MS)
                else off(activity)
            }
        }
        w.decorView.postDelayed(check, CHECK_MS)
    }

    private fun off(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { activity.setShowWhenLocked(false); activity.setTurnScreenOn(false) }
        else @Suppress("DEPRECATION") activity.window.clearFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        lock?.release(); lock = null
    }
}
