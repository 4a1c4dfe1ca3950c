/*
 * Tap handler calling onRefresh unless the refreshing flag captured at construction is true; the
 * offset is ignored.
 */
package il.lansafen.field

import androidx.compose.ui.geometry.Offset

internal class MainActivityEventSheetClosure2x2x1x2x1x1x1(private val refreshing: Boolean, private val onRefresh: () -> Unit) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        if (!refreshing) {
            onRefresh()
        }
    }
}
