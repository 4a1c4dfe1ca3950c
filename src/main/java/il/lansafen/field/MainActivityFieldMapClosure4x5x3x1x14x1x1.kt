/*
 * Pointer-input handler that waits for taps in its scope; each tap sets the held boolean display
 * state to true.
 */
package il.lansafen.field

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class MainActivityFieldMapClosure4x5x3x1x14x1x1(
    private val dispOpenState: MutableState<Boolean>,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        scope.detectTapGestures(onTap = { dispOpenState.value = true })
    }
}
