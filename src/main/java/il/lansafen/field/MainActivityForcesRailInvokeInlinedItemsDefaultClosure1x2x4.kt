/*
 * Draws one compact row of a lazy list for the unit at the given list index: its name, a channel
 * chip that opens a dropdown picker, an optional sector distance, an optional call button and the
 * battery level. The class is itself the composable item function, so the list calls invoke once
 * per visible index. The same menuOpen state is passed to the chip's gesture, the menu's dismiss
 * handler and the menu content, so those three read and change one flag.
 */
package il.lansafen.field

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Compact one-line row: name · [channel chip + picker] · sector distance · call · battery.
 */
class MainActivityForcesRailInvokeInlinedItemsDefaultClosure1x2x4(
    private val items: List<FieldUnit>,
    private val onShowOnMap: (FieldUnit) -> Unit,
    private val sector: List<Pair<Double, Double>>,
    private val onCall: ((FieldUnit) -> Unit)?,
    private val channelColors: Map<String, String>,
    private val onMove: (FieldUnit, String) -> Unit,
    private val channels: List<Pair<String, String>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must be within items, or the lookup throws.
        val u = items[index]
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = TAP)
                .clip(RoundedCornerShape(12.dp))
                .background(Surface2)
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Keyed on the callback and the unit, so the same gesture object is kept across
            // recompositions and replaced only when either changes, which also restarts the
            // pointerInput that uses it as a key.
            val showOnMapGesture = remember(onShowOnMap, u) { MainActivityForcesRailClosure1x2x2x1x1x1(onShowOnMap, u) }
            // Offline units get a "● " prefix and the Muted colour; weight(1f) gives the name all
            // width left over by the fixed-size parts that follow.
            Text(
                if (u.online) humanName(u.name) else "● ${humanName(u.name)}",
                color = if (u.online) Ink else Muted,
                fontSize = 19.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
                    .pointerInput(u.id, onShowOnMap, showOnMapGesture),
            )

            // Picker menu state, reset whenever the row shows another unit.
            val menuOpen = remember(u.id) { mutableStateOf(false) }
            // The Box holds both the chip and the DropdownMenu, so the menu is placed relative to
            // the chip.
            Box {
                // A unit with no channel shows the short pick label instead.
                val label = u.channel ?: L.t(R.string.chan_pick_short)
                // The channel colour is used only for an online unit with a channel; channelSlug
                // is the preferred lookup key, and the channel name is used when it is null.
                val color = if (u.channel != null && u.online) channelColor(u.channelSlug ?: u.channel, channelColors) else Muted
                Text(
                    label,
                    color = color, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .pointerInput(
                            u.id, onMove, onCall,
                            block = MainActivityForcesRailClosure1x2x2x1x2x1(onMove, channels, menuOpen, onCall, u),
                        )
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                )
                // Visibility follows menuOpen; the dismiss closure is remembered per state object,
                // while the content closure is rebuilt on each recomposition and applied to the
                // menu's own scope.
                DropdownMenu(
                    expanded = menuOpen.value,
                    onDismissRequest = remember(menuOpen) { MainActivityForcesRailClosure1x2x2x1x2x2x1(menuOpen) },
                    modifier = Modifier.background(Surface1),
                    content = { MainActivityForcesRailClosure1x2x2x1x2x3(channels, menuOpen, onMove, u)(this) },
                )
            }

            Spacer(Modifier.width(10.dp))
            // Distance to the sector, only when the sector has at least 3 points.
            if (sector.size >= 3) {
                // The colour is chosen from m: 0 or below gives Muted, 150 gives Warn, and 300 or
                // more, such as 450, gives Alert.
                val m = sectorDistanceM(u.lat, u.lng, sector)
                Text(
                    sectorLabel(m),
                    color = if (m <= 0) Muted else if (m < 300) Warn else Alert,
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.width(10.dp))
            }
            // Call button, only when a call handler is given.
            if (onCall != null) {
                val callGesture = remember(onCall, u) { MainActivityForcesRailClosure1x2x2x1x3x1(onCall, u) }
                // The button is 14.dp shorter than the row's minimum height TAP, so it fits inside
                // the row.
                Box(
                    Modifier
                        .height(TAP - 14.dp)
                        .widthIn(min = 82.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Accent.copy(alpha = 0.18f))
                        .pointerInput(u.id, callGesture),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(L.t(R.string.call_generic), color = Accent, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.width(10.dp))
            }
            // Nothing is shown when battery is null; 19 is drawn in Alert, while 20 and above are
            // drawn in Muted.
            u.battery?.let { Text("$it%", color = if (it < 20) Alert else Muted, fontSize = 17.sp) }
        }
    }
}
