package il.lansafen.kesher

/** Sort key: entries without an organization come first. */
internal object OrgRosterHasOrg : (Api.RosterEntry) -> Comparable<*> { override fun invoke(it: Api.RosterEntry) = it.org != null }
