/*
 * Suspending collector that re-renders the activity on each emission of the client's members flow,
 * ignoring the emitted value itself.
 */
package il.lansafen.kesher

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

class PttMembersCollector(
    private val client: PttClient,
    private val activity: MainActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        client.members.collectLatest { _ -> activity.render() }
    }
}
