/*
 * Sends a call of the given type, carrying the context's latitude, longitude and group, to the
 * server, then shows a long toast saying whether it was sent.
 */
package il.lansafen.kesher

internal class CallRowSend(private val activity: MainActivity, private val type: Api.CallType, private val callContext: Api.CallContext) {
        fun execute() {
            val ok = Api.createCall(
                activity.net.deviceId, type.text, callContext.lat, callContext.lng, callContext.groupId)
            // The toast is posted to the activity's ui handler instead of being shown from the
            // calling thread.
            activity.ui.post {
                android.widget.Toast.makeText(
                    activity, if (ok) R.string.call_sent else R.string.call_failed,
                    android.widget.Toast.LENGTH_LONG).show()
            }
        }
    }
