/*
 * Offset handler that stores its fixed index i into the shared mode state.
 */
package il.lansafen.field

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class MainActivitySideRailClosure1x1x1x1x1x1(
    private val i: Int,
    private val mode: MutableState<Int>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // The offset is ignored, so every call selects the same index i.
        mode.value = i
    }
}
