/*
 * Sort key: organization name; null becomes empty, sorting before names.
 */
package il.lansafen.kesher

internal object OrgRosterOrgName : (Api.RosterEntry) -> Comparable<*> { override fun invoke(it: Api.RosterEntry) = it.orgName ?: "" }
