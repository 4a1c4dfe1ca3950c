package il.lansafen.field

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** First tap arms the button, the next one closes the event. */
internal class MainActivityEventSheetClosure2x2x1x2x4x1x1(private val onCloseEvent: () -> Unit, private val armed: MutableState<Boolean>) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // One tap only arms the button; closing needs another tap while armed is true.
        if (armed.value) {
            onCloseEvent()
        } else {
            armed.value = true
        }
    }
}
