/*
 * True drops the emergency monitor, and false opens it on em.slug with cfg. Under NetStartEmon's
 * distinctUntilChanged, calls arrive only when that value flips.
 */
package il.lansafen.kesher

import kotlinx.coroutines.flow.FlowCollector

internal class NetStartEmonCollector(
    private val net: Net,
    private val cfg: Net.Config,
    private val em: Net.Chan,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) net.dropEmon() else net.openEmon(cfg, em.slug)
    }
}
