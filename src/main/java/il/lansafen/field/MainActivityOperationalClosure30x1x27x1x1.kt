/*
 * Tap handler that sets evSheet to false on any tap, regardless of the offset passed in.
 */
package il.lansafen.field

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class MainActivityOperationalClosure30x1x27x1x1(
    private val evSheet: MutableState<Boolean>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        evSheet.value = false
    }
}
