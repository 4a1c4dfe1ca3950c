/*
 * Each tap inverts the shared boolean, so repeated taps alternately show and hide; the offset
 * argument is ignored.
 */
package il.lansafen.field

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Tap: toggle the events sheet. */
internal class MainActivityOperationalClosure30x1x14x3x1x1(private val evSheet: MutableState<Boolean>) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        evSheet.value = !evSheet.value
    }
}
