package il.lansafen.kesher

import kotlinx.coroutines.flow.FlowCollector

/** Forwards each speaker change on the emergency channel, with the speaker id. */
internal class NetOpenEmonCollector(
    private val net: Net,
    private val client: PttClient,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Does nothing while onEmergencySpeaker is null; speakerId is read at each emit.
        net.onEmergencySpeaker?.invoke(value, client.speakerId.value)
    }
}
