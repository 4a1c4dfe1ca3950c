/*
 * Tap handler calling onAddPhoto unless the uploading flag captured at construction is true.
 */
package il.lansafen.field

import androidx.compose.ui.geometry.Offset

internal class MainActivityEventSheetClosure2x2x2x2x2x1x1(private val uploading: Boolean, private val onAddPhoto: () -> Unit) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        if (!uploading) {
            onAddPhoto()
        }
    }
}
