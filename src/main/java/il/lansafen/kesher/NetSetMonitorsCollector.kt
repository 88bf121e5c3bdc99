package il.lansafen.kesher

import kotlinx.coroutines.flow.FlowCollector

/** Forwards each speaker change on a monitored channel, with the speaker id and the channel label. */
internal class NetSetMonitorsCollector(
    private val net: Net,
    private val client: PttClient,
    private val label: String,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Skipped while onMonitorSpeaker is null; the label is fixed, so each monitored channel
        // needs its own collector.
        net.onMonitorSpeaker?.invoke(value, client.speakerId.value, label)
    }
}
