package il.lansafen.field

// A building shown as a labeled map marker. `own` flags own buildings versus other orgs.
data class HostBuilding(
    val id: Long,
    val name: String,
    val lat: Double,
    val lng: Double,
    val org: String,
    val own: Boolean,
)
