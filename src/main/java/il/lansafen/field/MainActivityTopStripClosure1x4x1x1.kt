/*
 * Adapts the argument-free onNight to an (Offset) -> Unit function.
 */
package il.lansafen.field

import androidx.compose.ui.geometry.Offset

/** Tap handler that calls onNight. */
internal class MainActivityTopStripClosure1x4x1x1(
    private val onNight: () -> Unit,
) : ((Offset) -> Unit) {
    /**
     * The Offset passed in is discarded.
     */
    override fun invoke(offset: Offset) {
        onNight()
    }
}
