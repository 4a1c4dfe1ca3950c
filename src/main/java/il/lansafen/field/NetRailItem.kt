/*
 * Draws one row of a lazy list of field units. Each call looks up the unit by index and matches it
 * to a PTT channel member by comparing humanName of both names. It works out on-air and off-air
 * flags from that match, the speaker and the PTT client state. These flags set the status dot, the
 * name colour and one trailing slot. Reading the State values here means the row recomposes when
 * members, speaker or inCall change.
 */
package il.lansafen.field

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Row rendering one field unit in the net rail list. */
internal class NetRailItem(
    private val items: List<FieldUnit>,
    private val selfId: String?,
    private val ptt: PttClient,
    private val members: State<List<PttClient.Member>>,
    private val speaker: State<String?>,
    private val onShowOnMap: (FieldUnit) -> Unit,
    private val inCall: State<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, so the list's item count has to match items.size or
        // this throws.
        val u = items[index]
        // Matching is by display name, not by id. With duplicate names the first member wins. With
        // no match m is null.
        val m = members.value.firstOrNull { humanName(it.name) == humanName(u.name) }
        val isSelf = selfId != null && u.id == selfId
        // Self counts as on the channel unless the PTT client is idle or in error.
        val selfIdle = ptt.state.value == PttClient.State.IDLE ||
            ptt.state.value == PttClient.State.ERROR
        // Example: the self row has no member entry and the PTT state is neither IDLE nor ERROR,
        // so offAir is false and the dot is drawn at 0.45 alpha.
        val offAir = m == null && (!isSelf || selfIdle)
        val onAir = isOnAir(u, speaker.value)
        val shape = RoundedCornerShape(12.dp)
        Row(
            Modifier.fillMaxWidth().heightIn(min = TAP)
                .clip(shape).background(Surface2)
                .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(10.dp).clip(RoundedCornerShape(5.dp))
                    .background(
                        when {
                            // Branch order matters: speaking outranks merely being on the channel.
                            onAir -> Accent
                            !offAir -> Accent.copy(alpha = 0.45f)
                            else -> Muted.copy(alpha = 0.4f)
                        },
                    ),
            )
            Spacer(Modifier.width(10.dp))
            // The colour depends on m, not offAir, so a self row with no member match has muted
            // text even when its dot is lit. The gesture is keyed on u.id, so it restarts when the
            // row's unit changes.
            Text(
                humanName(u.name), fontSize = 19.sp, fontWeight = FontWeight.SemiBold,
                color = when { onAir -> Accent; m != null -> Ink; else -> Muted },
                modifier = Modifier.weight(1f).fillMaxHeight()
                    .pointerInput(u.id) { netRailShowOnMapGesture(onShowOnMap, u) }
                    .wrapContentHeight(),
            )
            // The branches are checked in order and only the first match renders. While a call is
            // in progress, a matched non-self row shows nothing here.
            if (inCall.value == null && m != null) {
                // The height is TAP minus 14 dp, so the button fits inside the row's TAP minimum
                // height. The gesture is keyed on the member's peerId.
                Box(
                    Modifier.height(TAP - 14.dp).widthIn(min = 88.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Accent.copy(alpha = 0.18f))
                        .pointerInput(m.peerId) { netRailCallGesture(ptt, m) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        L.t(R.string.call_generic),
                        color = Accent, fontWeight = FontWeight.Bold, fontSize = 17.sp,
                    )
                }
            } else if (isSelf) {
                Text(L.t(R.string.unit_is_me), color = Muted, fontSize = 15.sp)
            } else if (m == null) {
                Text(L.t(R.string.unit_off_air), color = Muted, fontSize = 15.sp)
            }
        }
    }
}
