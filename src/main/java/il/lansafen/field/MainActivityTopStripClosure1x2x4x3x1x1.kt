package il.lansafen.field

import androidx.compose.runtime.MutableState

/** Confirmed: dismiss the confirm and run open. */
internal class MainActivityTopStripClosure1x2x4x3x1x1(
    private val open: () -> Unit,
    private val confirm: MutableState<Boolean>,
) : (() -> Unit) {
    override fun invoke() {
        confirm.value = false
        open()
    }
}
