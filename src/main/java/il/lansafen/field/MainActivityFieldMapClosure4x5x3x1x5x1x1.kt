/*
 * Runs tap detection in the pointer-input coroutine; the tap offset is dropped, so open takes no
 * arguments and fires once per detected tap.
 */
package il.lansafen.field

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

// любой тап вызывает open
internal class MainActivityFieldMapClosure4x5x3x1x5x1x1(
    private val open: () -> Unit
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        scope.detectTapGestures(onTap = { open() })
    }
}
