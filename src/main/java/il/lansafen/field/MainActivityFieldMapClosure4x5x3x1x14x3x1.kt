/*
 * Plain callback that resets the held boolean state to false when invoked.
 */
package il.lansafen.field

import androidx.compose.runtime.MutableState

internal class MainActivityFieldMapClosure4x5x3x1x14x3x1(
    private val dispOpenState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        dispOpenState.value = false
    }
}
