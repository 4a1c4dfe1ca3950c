package il.lansafen.field

import androidx.compose.runtime.MutableState

/** Logout confirmed: dismiss the confirm and log out. */
internal class MainActivityTopStripClosure1x2x4x1x1(
    private val onLogout: () -> Unit,
    private val confirm: MutableState<Boolean>,
) : (() -> Unit) {
    override fun invoke() {
        confirm.value = false
        onLogout()
    }
}
