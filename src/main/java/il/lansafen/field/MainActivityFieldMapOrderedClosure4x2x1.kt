package il.lansafen.field

/** Orders units by their display layer. */
internal class MainActivityFieldMapOrderedClosure4x2x1(private val speaking: String?, private val lastSpeaker: String?) : (FieldUnit) -> Comparable<*> {
    /**
     * The key depends on speaking and lastSpeaker, not only the unit.
     */
    override fun invoke(u: FieldUnit) = FieldMapLayers.layer(speaking, lastSpeaker, u)
}
