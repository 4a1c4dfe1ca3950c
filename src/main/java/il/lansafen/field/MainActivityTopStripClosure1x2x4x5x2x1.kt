package il.lansafen.field

import androidx.compose.runtime.MutableState

/** Close the menu and switch L to the chosen code. */
internal class MainActivityTopStripClosure1x2x4x5x2x1(
    private val code: String,
    private val menu: MutableState<Boolean>,
) : (() -> Unit) {
    /**
     * The menu is closed before L.set, so a failing set still leaves it closed.
     */
    override fun invoke() {
        menu.value = false
        L.set(code)
    }
}
