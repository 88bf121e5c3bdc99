package il.lansafen.kesher

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

internal class NetStartEmon(
    private val talker: PttClient,
    private val em: Net.Chan,
    private val net: Net,
    private val cfg: Net.Config,
) {
    /** Drops the emergency monitor while the talker itself is on the
     *  emergency channel (with no host), and opens it otherwise. */
    suspend operator fun invoke(scope: CoroutineScope) {
        val matcher = NetStartEmonMatcher(em)
        // combine emits only after both flows have emitted once, then on each change to either;
        // distinctUntilChanged stops repeated results from reopening or re-dropping the monitor.
        combine(talker.channel, talker.channelHost) { channel, host ->
            matcher(channel, host)
        }
            .distinctUntilChanged()
            .collect(NetStartEmonCollector(net, cfg, em))
    }
}
