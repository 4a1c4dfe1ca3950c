/*
 * Adapter that runs the no-argument onClick callback on each Offset event and discards the offset.
 */
package il.lansafen.field

import androidx.compose.ui.geometry.Offset

internal class MainActivityToggleTileClosure1x1x1(
    private val onClick: () -> Unit,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        onClick()
    }
}
