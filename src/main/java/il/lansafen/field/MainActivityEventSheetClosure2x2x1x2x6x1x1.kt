/*
 * Tap handler that ignores the offset and always calls onClose.
 */
package il.lansafen.field

import androidx.compose.ui.geometry.Offset

internal class MainActivityEventSheetClosure2x2x1x2x6x1x1(private val onClose: () -> Unit) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        onClose()
    }
}
