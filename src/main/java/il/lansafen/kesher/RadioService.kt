package il.lansafen.kesher

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

// SKELETON: to be written for real (issue "RadioService").
class RadioService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    companion object {
        fun ensure(ctx: Context, text: String) {}
        fun halt(ctx: Context) {}
    }
}
