/*
 * Tap callback flipping a shared Boolean; the offset is unused.
 */
package il.lansafen.field

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Toggle the map-option panel open/closed. */
internal class MainActivityFieldMapClosure4x5x1x2(private val layersOpen: MutableState<Boolean>) : (Offset) -> Unit {
    /**
     * Each tap inverts the current value, e.g. false becomes true.
     */
    override fun invoke(offset: Offset) { layersOpen.value = !layersOpen.value }
}
