/*
 * Tap handler that sets the full state to false, whatever the tap position.
 */
package il.lansafen.field

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class MainActivityOperationalClosure30x1x16x1x1(
    private val full: MutableState<Boolean>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        full.value = false
    }
}
