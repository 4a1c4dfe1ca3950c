/*
 * Per-unit tap callback capturing one unit and the shared cluster state.
 */
package il.lansafen.field

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Closes the cluster and selects the tapped unit. */
internal class MainActivityFieldMapClosure4x4x2x2x1x1x1(
    private val onSelect: (FieldUnit) -> Unit,
    private val u: FieldUnit,
    private val clusterOpen: MutableState<List<FieldUnit>?>,
) : (Offset) -> Unit {
    /**
     * The cluster is cleared before onSelect runs, so the callback sees it closed.
     */
    override fun invoke(offset: Offset) { clusterOpen.value = null; onSelect(u) }
}
