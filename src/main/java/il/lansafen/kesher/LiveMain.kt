package il.lansafen.kesher

import java.lang.ref.WeakReference

// Weak handle to the running MainActivity.
internal var liveMain: WeakReference<MainActivity>? = null
