package il.lansafen.kesher

import android.app.Activity

// SKELETON: to be written for real (issue "Screen").
object Screen {
    fun on(activity: Activity) {}
}
