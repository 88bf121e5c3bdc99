/*
 * Sort key selector returning each roster entry's slug for ordering.
 */
package il.lansafen.kesher

internal object OrgRosterSlug : (Api.RosterEntry) -> Comparable<*> { override fun invoke(it: Api.RosterEntry) = it.slug }
