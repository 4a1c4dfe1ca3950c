/*
 * Tap handler that sets addrOpen to false on any tap, whatever its position.
 */
package il.lansafen.field

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class MainActivityOperationalClosure30x1x25x1x1(
    private val addrOpen: MutableState<Boolean>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        addrOpen.value = false
    }
}
