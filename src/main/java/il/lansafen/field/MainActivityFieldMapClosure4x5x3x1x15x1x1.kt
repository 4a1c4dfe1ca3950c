/*
 * Acts as a pointer-input block: it listens for taps on the given scope and hands each tap to a
 * handler built around the shared aboutOpen state.
 */
package il.lansafen.field

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class MainActivityFieldMapClosure4x5x3x1x15x1x1(
    private val aboutOpen: MutableState<Boolean>,
) : suspend (PointerInputScope) -> Unit {
    /**
     * Suspends while the pointer input stays active, since detectTapGestures keeps looping over
     * gestures.
     */
    override suspend fun invoke(scope: PointerInputScope) =
        scope.detectTapGestures(onTap = MainActivityFieldMapClosure4x5x3x1x15x1x1x1(aboutOpen))
}
