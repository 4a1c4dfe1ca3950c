package il.lansafen.field

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Saves the notes draft unless it is already marked as saved. */
internal class MainActivityEventSheetClosure2x2x2x11x1x1(
    private val onSaveNotes: (String) -> Unit,
    private val savedDelegate: MutableState<Boolean>,
    private val draftDelegate: MutableState<String>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        if (!savedDelegate.value) {
            onSaveNotes(
                draftDelegate.value,
            )
            savedDelegate.value = true
        }
    }
}
