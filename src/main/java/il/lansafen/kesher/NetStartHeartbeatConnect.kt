package il.lansafen.kesher

import kotlinx.coroutines.CoroutineScope

/** Connects the talker to the directed channel, through the directive's
 *  host when one is given, then refreshes the UI. */
internal class NetStartHeartbeatConnect(
    private val net: Net,
    private val directive: Api.ChanDirective,
    private val slug: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Without a ptt client nothing connects and the UI is not notified.
        val ptt = net.ptt ?: return
        val host = directive.host
        // A null host means a plain connect by slug.
        if (host != null) ptt.connectIn(host, slug) else ptt.connect(slug)
        net.notifyUi()
    }
}
