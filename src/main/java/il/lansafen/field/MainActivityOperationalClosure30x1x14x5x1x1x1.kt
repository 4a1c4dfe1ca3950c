/*
 * Each tap sets the shared flag to true and never to false, so repeated taps leave it set; the
 * offset is ignored.
 */
package il.lansafen.field

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Channel button: open the channel dropdown. */
internal class MainActivityOperationalClosure30x1x14x5x1x1x1(private val chanMenu: MutableState<Boolean>) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        chanMenu.value = true
    }
}
