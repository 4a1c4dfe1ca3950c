package il.lansafen.field

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/** Pointer handler that raises the confirm-out prompt on a tap. */
internal class MainActivityFieldMapClosure4x5x3x1x16x1x1x1(
    private val confirmOut: MutableState<Boolean>,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        scope.detectTapGestures(onTap = { confirmOut.value = true })
    }
}
