package il.lansafen.field

// Orders the unit matching the last speaker ahead of the others
class MainActivityForcesRailInvokeInlinedCompareByDescendingClosure1x2x1(private val lastSpeaker: String?) : Comparator<FieldUnit> {
    override fun compare(left: FieldUnit, right: FieldUnit) = compareValues(
        lastSpeaker != null && humanName(lastSpeaker) == humanName(right.name),
        lastSpeaker != null && humanName(lastSpeaker) == humanName(left.name)
    )
}
