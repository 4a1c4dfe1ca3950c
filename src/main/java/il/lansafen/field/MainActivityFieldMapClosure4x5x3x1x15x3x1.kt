/*
 * Resets the shared aboutOpen state to false whenever called, as a plain callback.
 */
package il.lansafen.field

import androidx.compose.runtime.MutableState

internal class MainActivityFieldMapClosure4x5x3x1x15x3x1(
    private val aboutOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        aboutOpen.value = false
    }
}
