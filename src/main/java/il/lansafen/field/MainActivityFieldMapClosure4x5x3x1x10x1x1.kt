/*
 * A pointer-input handler that runs the given toggle callback once for each detected tap.
 */
package il.lansafen.field

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Flip the toggle on tap. */
internal class MainActivityFieldMapClosure4x5x3x1x10x1x1(private val toggle: () -> Unit) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // detectTapGestures suspends and keeps handling taps until the scope is cancelled.
        scope.detectTapGestures(onTap = { toggle() })
    }
}
