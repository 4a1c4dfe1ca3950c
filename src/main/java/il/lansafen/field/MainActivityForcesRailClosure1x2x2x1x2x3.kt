/*
 * Fills a column-scoped menu with one tappable entry per channel pair of slug and display name,
 * each entry at least TAP high. Separate closure classes build each entry's label and click
 * handler, and the handler gets the unit, the slug and the shared moving state.
 */
package il.lansafen.field

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class MainActivityForcesRailClosure1x2x2x1x2x3(
    private val channels: List<Pair<String, String>>,
    private val moving: MutableState<Boolean>,
    private val onMove: (FieldUnit, String) -> Unit,
    private val unit: FieldUnit
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // One menu entry per channel; emergency channels are flagged for the item label
        for (element in channels) {
            val slug = element.component1()
            val name = element.component2()
            // Case-insensitive substring test, so a slug such as "Fire-EMERGENCY" counts as
            // emergency.
            val isEmergency = slug.contains("emergency", true)
            DropdownMenuItem(
                text = { MainActivityForcesRailClosure1x2x2x1x2x3x1x1(isEmergency, name)() },
                onClick = remember(moving, onMove, unit, slug) {
                    MainActivityForcesRailClosure1x2x2x1x2x3x1x2x1(onMove, unit, slug, moving)
                },
                modifier = Modifier.heightIn(min = TAP)
            )
        }
    }
}
