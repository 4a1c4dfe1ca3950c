/*
 * A tap handler that ignores the tap position and sets the about panel's open flag.
 */
package il.lansafen.field

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Opens the about panel. */
internal class MainActivityFieldMapClosure4x5x3x1x15x1x1x1(
    private val aboutOpen: MutableState<Boolean>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        aboutOpen.value = true
    }
}
