/*
 * Offset callback that ignores the offset and sends the inverse of follow, so follow false yields
 * onFollow(true).
 */
package il.lansafen.field

import androidx.compose.ui.geometry.Offset

// тап переключает слежение
internal class MainActivityFieldMapClosure4x5x3x1x8x1x1(
    private val onFollow: (Boolean) -> Unit,
    private val follow: Boolean
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        onFollow(!follow)
    }
}
