package il.lansafen.kesher

/** Sort key: organization name, empty when there is none. */
internal object DeviceContactsOrgName : (Api.RosterEntry) -> Comparable<*> { override fun invoke(it: Api.RosterEntry) = it.orgName ?: "" }
