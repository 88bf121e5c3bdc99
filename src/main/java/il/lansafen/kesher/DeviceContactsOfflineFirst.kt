package il.lansafen.kesher

/** false=online -> online contacts first. */
internal object DeviceContactsOfflineFirst : (Api.RosterEntry) -> Comparable<*> { override fun invoke(it: Api.RosterEntry) = !it.online }
