/*
 * Supplies a suspend pointer-input block that passes its stored FieldUnit to the callback on each
 * tap.
 */
package il.lansafen.field

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal class MainActivityForcesRailClosure1x2x2x1x3x1(
    private val onCall: (FieldUnit) -> Unit,
    private val unit: FieldUnit
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(pointerInputScope: PointerInputScope) {
        // Suspends, handling taps, until the coroutine is cancelled.
        pointerInputScope.detectTapGestures(onTap = { onCall(unit) })
    }
}
