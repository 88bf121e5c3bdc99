/*
 * Sends an SOS through the activity's Net and returns that result.
 */
package il.lansafen.kesher

internal class SosSend(private val activity: MainActivity) {
        fun execute(): Boolean {
            return activity.net.sendSos()
        }
    }
