/*
 * Tap callback holding the shared cluster state; the tap offset is ignored.
 */
package il.lansafen.field

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Closes the open cluster on tap. */
internal class MainActivityFieldMapClosure4x4x1x1x1(
    private val clusterOpen: MutableState<List<FieldUnit>?>,
) : (Offset) -> Unit {
    /**
     * Null means no cluster is shown.
     */
    override fun invoke(offset: Offset) { clusterOpen.value = null }
}
