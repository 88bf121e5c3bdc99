/*
 * Applies each client state to the activity: tx and busy flags, edge-triggered tones and a
 * transmit timeout, then meter and render.
 */
package il.lansafen.kesher

import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

class PttStateCollector(
    private val client: PttClient,
    private val activity: MainActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Kept outside the collector, so edges compare with the previous emission, and a first
        // TALKING emission counts as a start.
        var wasTx = false
        client.state.collectLatest { s ->
            activity.tx = s == PttClient.State.TALKING
            activity.busy = s == PttClient.State.DENIED
            Log.i("KTRACE", "state=$s tx=${activity.tx}")
            if (activity.tx && !wasTx) {
                if (!activity.net.silent) activity.tones.txStart()
                activity.ui.removeCallbacks(activity.transmitTimeout)
                // Removing before posting leaves at most one pending timeout, which runs 30 000 ms
                // after talking starts unless talking ends first.
                activity.ui.postDelayed(activity.transmitTimeout, 30_000)
            }
            if (!activity.tx && wasTx) {
                if (!activity.net.silent) activity.tones.txEnd()
                activity.ui.removeCallbacks(activity.transmitTimeout)
            }
            wasTx = activity.tx
            // Amber while talking, otherwise the meter stops only when nothing is being received,
            // so a live receive meter keeps running.
            if (activity.tx) activity.vu.start(activity.amber)
            else if (activity.rxFrom == null) activity.vu.stop()
            activity.render()
        }
    }
}
