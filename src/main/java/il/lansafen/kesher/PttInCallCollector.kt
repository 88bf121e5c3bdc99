/*
 * Mirrors the client's in-call peer into the activity's dmWith field, starts or stops the call
 * timer on call changes, then re-renders.
 */
package il.lansafen.kesher

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

class PttInCallCollector(
    private val client: PttClient,
    private val activity: MainActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        client.inCallWith.collectLatest { s ->
            val was = activity.dmWith
            activity.dmWith = s
            // The timer starts only on a change from no peer to a peer, so switching peers keeps
            // it running, while any null emission stops it.
            if (s != null && was == null) activity.startCallTimer()
            else if (s == null) activity.stopCallTimer()
            activity.render()
        }
    }
}
