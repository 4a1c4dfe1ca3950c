package il.lansafen.field

import androidx.compose.runtime.MutableState

/** Setter for the SOS overlay switch. */
internal class MainActivityOverlayChooserDialogClosure1x1x1x4x1(
    private val sosOn: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        // Only the Compose state changes; nothing is persisted here.
        sosOn.value = on
    }
}
