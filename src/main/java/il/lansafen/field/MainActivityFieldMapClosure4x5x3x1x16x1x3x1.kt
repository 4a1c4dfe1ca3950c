/*
 * Invoked as a callback, sets shared confirmOut to false so composables reading it recompose.
 */
package il.lansafen.field

import androidx.compose.runtime.MutableState

/** Closes the confirm-out prompt. */
internal class MainActivityFieldMapClosure4x5x3x1x16x1x3x1(
    private val confirmOut: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmOut.value = false
    }
}
