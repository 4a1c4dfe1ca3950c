package il.lansafen.field

/** Own unit and anyone on air are exempt. */
internal class MainActivityFieldMapExemptClosure4x2x1(private val selfId: String?, private val speaking: String?) : (FieldUnit) -> Boolean {
    override fun invoke(u: FieldUnit) = (selfId != null && u.id == selfId) || isOnAir(u, speaking)
}
