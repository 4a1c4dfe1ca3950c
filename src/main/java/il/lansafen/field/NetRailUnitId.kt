/*
 * Key function that identifies each field unit by its id.
 */
package il.lansafen.field

internal object NetRailUnitId : (FieldUnit) -> Any {

    override fun invoke(u: FieldUnit): Any {
        return u.id
    }
}
