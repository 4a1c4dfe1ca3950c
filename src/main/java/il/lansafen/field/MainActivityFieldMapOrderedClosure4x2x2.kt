package il.lansafen.field

/** North-most first (latitude descending). */
internal object MainActivityFieldMapOrderedClosure4x2x2 : (FieldUnit) -> Comparable<*> { override fun invoke(u: FieldUnit) = -u.lat }
