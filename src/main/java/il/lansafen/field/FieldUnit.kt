package il.lansafen.field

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
    /** Civilian rather than own unit. */
    val civilian: Boolean = false,
    /** Heading in degrees. */
    val bearing: Float? = null,
    /** Speed in m/s. */
    val speedMps: Float? = null,
    /** Host of a shared guest unit, if any. */
    val guestHost: String? = null,
    /** Whether the unit is currently online. */
    val online: Boolean = true,
)
