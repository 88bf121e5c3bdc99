/*
 * Wraps net.fetchConfig in a Result: an exception becomes a failure, and a success may hold null.
 */
package il.lansafen.kesher

import kotlinx.coroutines.CoroutineScope

internal class NetConnectFetchConfig(private val net: Net) {
    suspend operator fun invoke(scope: CoroutineScope): Result<Net.Config?> = runCatching {
        net.fetchConfig()
    }
}
