package il.lansafen.field

import kotlin.comparisons.compareValues

/** Falls back to ordering by name when the wrapped comparator ties. */
class MainActivityForcesRailInvokeInlinedThenByClosure1x2x1(private val comparator: Comparator<FieldUnit>) : Comparator<FieldUnit> {
    override fun compare(a: FieldUnit, b: FieldUnit): Int {
        val primary = comparator.compare(a, b)
        // A nonzero primary result always wins; names only settle ties, with null names first.
        return if (primary != 0) primary else compareValues(a.name, b.name)
    }
}
