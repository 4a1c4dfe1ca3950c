/*
 * Each tap flips the shared boolean, so taps alternate between opening and closing; the tap
 * position goes unused.
 */
package il.lansafen.field

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Tap: toggle the network sheet. */
internal class MainActivityOperationalClosure30x1x14x1x1x1(private val netSheet: MutableState<Boolean>) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        netSheet.value = !netSheet.value
    }
}
