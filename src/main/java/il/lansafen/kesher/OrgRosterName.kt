/*
 * Sort key selector yielding each roster entry's name, compared as given.
 */
package il.lansafen.kesher

internal object OrgRosterName : (Api.RosterEntry) -> Comparable<*> { override fun invoke(it: Api.RosterEntry) = it.name }
