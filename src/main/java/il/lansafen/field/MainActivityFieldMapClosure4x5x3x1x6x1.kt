/*
 * Pointer-input handler where each tap passes the inverse of the captured polygon flag to
 * onPolygon.
 */
package il.lansafen.field

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

// тап переключает показ полигонов
internal class MainActivityFieldMapClosure4x5x3x1x6x1(
    private val onPolygon: (Boolean) -> Unit,
    private val polygon: Boolean
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // polygon is fixed at construction, so with polygon false every tap calls onPolygon(true).
        scope.detectTapGestures(onTap = { onPolygon(!polygon) })
    }
}
