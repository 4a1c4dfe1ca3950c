package il.lansafen.field

import androidx.compose.runtime.MutableState

/** Menu pick: close the menu and run open. */
internal class MainActivityTopStripClosure1x2x4x3x1x1(
    private val open: () -> Unit,
    private val menu: MutableState<Boolean>,
) : (() -> Unit) {
    /**
     * The menu is closed first, so it stays closed even if open throws.
     */
    override fun invoke() {
        menu.value = false
        open()
    }
}
