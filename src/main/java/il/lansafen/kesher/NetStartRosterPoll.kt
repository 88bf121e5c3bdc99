package il.lansafen.kesher

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Roster/contacts polling for the directory UI. Fetch failures keep
 *  the last-known lists; equal lists perform no state assignment — no UI work. */
internal class NetStartRosterPoll(
    private val cfg: Net.Config,
    private val net: Net,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Runs until cancelled; at the latest, delay ends the loop on cancellation.
        while (true) {
            // Roster and contacts are fetched separately, so one failing never skips the other.
            runCatching { Api.orgRoster(cfg.tenantId) }.onSuccess {
                if (it != net.roster) {
                    net.roster = it
                    net.notifyUi()
                }
            }
            runCatching { Api.deviceContacts(net.deviceId) }.onSuccess {
                if (it != net.contacts) {
                    net.contacts = it
                    net.notifyUi()
                }
            }
            // Fixed pause after both fetches, so each cycle lasts 15 s plus fetch time.
            delay(15_000)
        }
    }
}
