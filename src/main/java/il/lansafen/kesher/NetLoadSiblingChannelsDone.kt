/*
 * Passes the same out list instance to the done callback, not a copy.
 */
package il.lansafen.kesher

import kotlinx.coroutines.CoroutineScope

internal class NetLoadSiblingChannelsDone(
    private val done: (List<Net.MonChan>) -> Unit,
    private val out: ArrayList<Net.MonChan>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        done(out)
    }
}
