package il.lansafen.field

import androidx.compose.runtime.MutableState

/** Dismiss the confirm dialog without acting. */
internal class MainActivityTopStripClosure1x2x4x2x1(
    private val confirm: MutableState<Boolean>,
) : (() -> Unit) {
    override fun invoke() {
        confirm.value = false
    }
}
