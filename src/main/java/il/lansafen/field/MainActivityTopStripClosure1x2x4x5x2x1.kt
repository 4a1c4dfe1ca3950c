package il.lansafen.field

import androidx.compose.runtime.MutableState

/** Dismiss the dialog and switch L to the chosen code. */
internal class MainActivityTopStripClosure1x2x4x5x2x1(
    private val code: String,
    private val confirm: MutableState<Boolean>,
) : (() -> Unit) {
    override fun invoke() {
        confirm.value = false
        L.set(code)
    }
}
