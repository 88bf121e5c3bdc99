package il.lansafen.kesher

import android.widget.Toast

// Asks the server to put a roster peer on the given channel: by slug for a channel without
// a host, otherwise by id; the verdict is shown as a toast.
internal class PeerChannelSend(private val tok: String, private val activity: MainActivity, private val target: String, private val ch: Net.Chan, private val who: Api.RosterEntry) {
        fun execute() {
            // Exactly one of slug and id is sent: the id only when the channel has a host.
            val id = ch.id.takeIf { ch.host != null }
            val err = Api.setPeerChannel(
                tok, activity.net.deviceId, target,
                ch.slug.takeIf { ch.host == null }, id)
            activity.ui.post {
                // Cleared on every outcome, success or error, before the toast.
                activity.peerBusy = false
                // exempt and denied get their own text; any other error string gets the generic
                // failure.
                val msg = when (err) {
                    null -> activity.getString(R.string.peer_sent, activity.humanName(who.name), ch.name)
                    "exempt" -> activity.getString(R.string.peer_exempt, activity.humanName(who.name))
                    "denied" -> activity.getString(R.string.peer_denied)
                    else -> activity.getString(R.string.peer_failed)
                }
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
            }
        }
    }
