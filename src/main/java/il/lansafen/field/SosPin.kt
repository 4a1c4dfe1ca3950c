package il.lansafen.field

/**
 * A live map pin from the field.
 *   id      : event identifier
 *   lat/lng : where it happened
 *   label   : short text for the pin
 *   kind    : pin kind, "sos" by default
 */
data class SosPin(val id: String, val lat: Double, val lng: Double, val label: String, val kind: String = "sos")
