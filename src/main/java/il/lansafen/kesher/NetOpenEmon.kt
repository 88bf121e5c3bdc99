/*
 * Collects the client's speaker flow and hands each value to a NetOpenEmonCollector bound to net
 * and client.
 */
package il.lansafen.kesher

import kotlinx.coroutines.CoroutineScope

internal class NetOpenEmon(
    private val client: PttClient,
    private val net: Net,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        client.speaker.collect(NetOpenEmonCollector(net, client))
    }
}
