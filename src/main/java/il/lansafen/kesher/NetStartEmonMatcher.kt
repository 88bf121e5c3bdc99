/*
 * Returns true only for channel equal to em.slug with a null host, so the same slug with any host
 * gives false.
 */
package il.lansafen.kesher

internal class NetStartEmonMatcher(private val em: Net.Chan) {
    suspend operator fun invoke(
        channel: String?,
        host: String?,
    ): Boolean = channel == em.slug && host == null
}
