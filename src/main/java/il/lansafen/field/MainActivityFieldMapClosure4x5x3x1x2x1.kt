/*
 * Pointer-input handler where each tap passes the inverse of the captured traffic flag to
 * onTraffic.
 */
package il.lansafen.field

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

// тап переключает трафик
internal class MainActivityFieldMapClosure4x5x3x1x2x1(
    private val onTraffic: (Boolean) -> Unit,
    private val traffic: Boolean
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // traffic is fixed when this object is built, so with traffic true every tap sends false
        // until a new instance is built.
        scope.detectTapGestures(onTap = { onTraffic(!traffic) })
    }
}
