package il.lansafen.field

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Saves the notes draft unless it is already marked as saved. */
internal class MainActivityEventSheetClosure2x2x2x11x1x1(
    private val onSaveNotes: (String) -> Unit,
    private val saved: MutableState<Boolean>,
    private val draft: MutableState<String>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // Repeated taps save the draft only once; another save happens only after saved goes back
        // to false.
        if (!saved.value) {
            onSaveNotes(
                draft.value,
            )
            saved.value = true
        }
    }
}
