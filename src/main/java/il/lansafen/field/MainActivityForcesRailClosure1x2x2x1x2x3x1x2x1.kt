package il.lansafen.field

import androidx.compose.runtime.MutableState

/** Picker item click: closes the picker and moves the unit to the channel. */
internal class MainActivityForcesRailClosure1x2x2x1x2x3x1x2x1(
    private val onMove: (FieldUnit, String) -> Unit,
    private val unit: FieldUnit,
    private val slug: String,
    private val moving: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        moving.value = false
        onMove(unit, slug)
    }
}
