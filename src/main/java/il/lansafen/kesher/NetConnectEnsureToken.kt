/*
 * Runs net.ensureDeviceToken and returns any thrown exception as a failed Result instead of
 * throwing it.
 */
package il.lansafen.kesher

import kotlinx.coroutines.CoroutineScope

internal class NetConnectEnsureToken(private val net: Net) {
    suspend operator fun invoke(scope: CoroutineScope): Result<Unit> = runCatching {
        net.ensureDeviceToken()
    }
}
