package il.lansafen.kesher

/** Roster: online-first; false=online sorts before true=offline. */
internal object OrgRosterOfflineFirst : (Api.RosterEntry) -> Comparable<*> { override fun invoke(it: Api.RosterEntry) = !it.online }
