package il.lansafen.kesher

// One unit shown on the field map.
data class FieldUnit(
    val id: String,
    val name: String,
    val lat: Double,
    val lng: Double,
    val battery: Int?,
    val ts: Double,
    val channel: String? = null,
    val channelSlug: String? = null,
    val deviceKind: String? = null,
    val unitKind: String? = null,
    val civilian: Boolean = false,
    val bearing: Float? = null,
    val speedMps: Float? = null,
    val guestHost: String? = null,
    val online: Boolean = true,
)
