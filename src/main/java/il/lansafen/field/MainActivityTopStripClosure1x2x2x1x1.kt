/*
 * Gesture callback that opens the menu by setting its shared flag to true; the offset is ignored.
 */
package il.lansafen.field

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class MainActivityTopStripClosure1x2x2x1x1(
    private val menu: MutableState<Boolean>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        menu.value = true
    }
}
