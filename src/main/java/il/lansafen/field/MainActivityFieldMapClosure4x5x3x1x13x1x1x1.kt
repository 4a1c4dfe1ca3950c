package il.lansafen.field

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Closes the layers panel, then runs the open action. */
internal class MainActivityFieldMapClosure4x5x3x1x13x1x1x1(private val onOpen: () -> Unit, private val layersOpen: MutableState<Boolean>) : (Offset) -> Unit {
    /**
     * The panel is set closed before onOpen runs, so onOpen sees it false.
     */
    override fun invoke(offset: Offset) { layersOpen.value = false; onOpen() }
}
