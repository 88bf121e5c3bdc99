/*
 * Collects the client's speaker flow so that each speaker change reaches net together with this
 * monitor's label.
 */
package il.lansafen.kesher

import kotlinx.coroutines.CoroutineScope

internal class NetSetMonitors(
    private val client: PttClient,
    private val net: Net,
    private val label: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        client.speaker.collect(NetSetMonitorsCollector(net, client, label))
    }
}
