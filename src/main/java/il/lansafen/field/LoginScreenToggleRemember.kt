/*
 * Tap handler that flips the remember switch state; the tap offset is ignored.
 */
package il.lansafen.field

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class ScreenToggleRemember(private val remember: MutableState<Boolean>) : (Offset) -> Unit {

    override fun invoke(offset: Offset) {
        remember.value = !remember.value
    }
}
