package il.lansafen.field

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.gestures.detectTapGestures
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The org's units, one compact row each (name · channel chip with the move picker · distance to
 * the sector · call · battery): the last speaker first, then by name. A tap on a name hands the
 * unit to [onShowOnMap]; a channel picked in a row's picker goes to [onMove] (unit, slug);
 * [onCall] is null when there is no radio. Only the org's own channels are offered for a move.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun ForcesRail(
    units: List<FieldUnit>,
    lastSpeaker: String?,
    sector: List<Pair<Double, Double>>,
    channels: List<Api.Chan>,
    channelColors: Map<String, String>,
    onShowOnMap: (FieldUnit) -> Unit,
    onCall: ((FieldUnit) -> Unit)?,
    onMove: (FieldUnit, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val rows = remember(units, lastSpeaker) {
        units.sortedWith(
            MainActivityForcesRailInvokeInlinedThenByClosure1x2x1(
                MainActivityForcesRailInvokeInlinedCompareByDescendingClosure1x2x1(lastSpeaker),
            ),
        )
    }
    // The picker's entries: (slug, name) of the org's own channels.
    val moveTo = remember(channels) { channels.filter { !it.foreign }.map { it.slug to it.name } }
    if (rows.isEmpty()) {
        Box(modifier, contentAlignment = Alignment.Center) {
            Text(L.t(R.string.no_units_located), color = Muted, fontSize = 18.sp, modifier = Modifier.padding(16.dp))
        }
        return
    }
    Column(modifier) {
        if (rows.none { it.online }) {
            Text(L.t(R.string.no_units_online), color = Muted, fontSize = 16.sp, modifier = Modifier.padding(8.dp))
        }
        LazyColumn(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Called, not handed over: a class of a @Composable function type lacks the generic invoke bridge.
            val row = MainActivityForcesRailInvokeInlinedItemsDefaultClosure1x2x4(
                rows, onShowOnMap, sector, onCall, channelColors, onMove, moveTo,
            )
            // The key closures give Any? (the unit ids, never null); the list wants Any.
            items(
                count = rows.size,
                key = MainActivityForcesRailInvokeInlinedItemsDefaultClosure1x2x2({ (it as FieldUnit).id }, rows) as (Int) -> Any,
                contentType = MainActivityForcesRailInvokeInlinedItemsDefaultClosure1x2x3(
                    MainActivityForcesRailInvokeInlinedItemsDefaultClosure1x2x1, rows,
                ),
            ) { index -> row(this, index) }
        }
    }
}

/**
 * The radio net: the units on [ptt]'s current channel (and any unit the relay lists there), who is
 * on air, a call button for each relay member; while in a direct call, its peer with hang-up.
 * A tap on a name hands the unit to [onShowOnMap].
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun NetRail(
    units: List<FieldUnit>,
    selfId: String?,
    ptt: PttClient,
    onShowOnMap: (FieldUnit) -> Unit,
    modifier: Modifier = Modifier,
) {
    val members = ptt.members.collectAsState()
    val speaker = ptt.speaker.collectAsState()
    val inCall = ptt.inCallWith.collectAsState()
    val chan = ptt.channel.collectAsState().value
    val rows = remember(units, chan, members.value) {
        units.filter { u ->
            (chan.isNotBlank() && u.channelSlug == chan) ||
                members.value.any { humanName(it.name) == humanName(u.name) }
        }.sortedBy { humanName(it.name) }
    }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        inCall.value?.let { peer ->
            Row(
                Modifier.fillMaxWidth().heightIn(min = TAP).clip(RoundedCornerShape(12.dp))
                    .background(Accent.copy(alpha = 0.18f)).padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    L.t(R.string.in_call_with, humanName(peer)), color = Accent, fontSize = 18.sp,
                    fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f),
                )
                Box(
                    Modifier.height(TAP - 14.dp).widthIn(min = 96.dp).clip(RoundedCornerShape(10.dp))
                        .background(Alert.copy(alpha = 0.2f))
                        .pointerInput(ptt) { detectTapGestures(onTap = NetRailHangUp(ptt)) },
                    contentAlignment = Alignment.Center,
                ) { Text(L.t(R.string.btn_hangup), color = Alert, fontSize = 17.sp, fontWeight = FontWeight.Bold) }
            }
        }
        speaker.value?.let { s ->
            Text(
                "${humanName(s)} · ${L.t(R.string.unit_speaking)}", color = Accent, fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 6.dp),
            )
        }
        if (rows.isEmpty()) {
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                Text(L.t(R.string.no_units_on_chan), color = Muted, fontSize = 18.sp, modifier = Modifier.padding(16.dp))
            }
        } else LazyColumn(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val row = NetRailItem(rows, selfId, ptt, members, speaker, onShowOnMap, inCall)
            items(
                count = rows.size,
                key = ItemsKey(NetRailUnitId as (Any?) -> Any?, rows) as (Int) -> Any,
                contentType = ItemsContentType(ItemsNoKey, rows),
            ) { index -> row(this, index) }
        }
    }
}

/** The server's tone modes in the order the tones button steps through them. */
private val TONE_MODES = listOf("auto", "on", "off")

/** A device's silent mode as the server keeps it (null / 0 / 1) → the mode name [Api.setDeviceSilent] takes. */
private fun toneMode(silentMode: Int?): String = when (silentMode) {
    null -> "auto"
    0 -> "on"
    else -> "off"
}

/**
 * The card of one selected unit: name, channel, battery, last seen (reporting, or the last known
 * position's time), on the radio or off air, speed and heading; its tones choice (a tap steps
 * auto → on → off and hands the next mode to [onTones]), call ([onCall], when given) and close.
 */
@Composable
fun UnitCard(
    unit: FieldUnit,
    silentMode: Int?,
    onTones: (String) -> Unit,
    onClose: () -> Unit,
    onCall: ((FieldUnit) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val colours = PttKeys.channelColors.collectAsState().value
    val ptt = PttKeys.live
    val members = ptt?.members?.collectAsState()?.value.orEmpty()
    val speaker = ptt?.speaker?.collectAsState()?.value
    val inCall = ptt?.inCallWith?.collectAsState()?.value
    val name = humanName(unit.name)
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Surface2).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(name, color = Ink, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            unit.battery?.let { Text("$it%", color = if (it < 20) Alert else Muted, fontSize = 17.sp) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            unit.channel?.let {
                Text(it, color = channelColor(unit.channelSlug ?: it, colours), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.width(10.dp))
            }
            val seen = if (unit.online) L.t(R.string.unit_reporting)
            else L.t(R.string.unit_last_known) + (if (unit.ts > 0) " · " + clock(unit.ts) else "")
            Text(seen, color = if (unit.online) Accent else Muted, fontSize = 16.sp)
        }
        // On the radio: speaking, in a call with this unit, or not in the room.
        if (ptt != null && unit.id != PttKeys.seatId) {
            val member = members.any { humanName(it.name) == name }
            val radio = when {
                isOnAir(unit, speaker) -> L.t(R.string.unit_speaking)
                inCall != null && humanName(inCall) == name -> L.t(R.string.unit_in_call)
                !member -> L.t(R.string.unit_off_air_named, name)
                else -> null
            }
            radio?.let { Text(it, color = if (member) Accent else Muted, fontSize = 16.sp) }
        }
        val motion = listOfNotNull(
            unit.speedMps?.let { "${(it * 3.6f).roundToInt()} km/h" },
            unit.bearing?.let { "${headingText(it)} ${it.roundToInt()}°" },
        )
        if (motion.isNotEmpty()) Text(motion.joinToString(" · "), color = Ink, fontSize = 16.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            val mode = toneMode(silentMode)
            val next = TONE_MODES[(TONE_MODES.indexOf(mode) + 1) % TONE_MODES.size]
            val label = when (mode) { "on" -> R.string.tones_on; "off" -> R.string.tones_off; else -> R.string.tones_auto }
            Box(
                Modifier.weight(1f).heightIn(min = TAP - 8.dp).clip(RoundedCornerShape(10.dp))
                    .background(Surface1)
                    .pointerInput(onTones, next) { detectTapGestures(onTap = MainActivityUnitCardClosure1x3x1x1x1(onTones, next)) }
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center,
            ) { Text(L.t(label), color = if (mode == "off") Warn else Ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }
            if (onCall != null) CardButton(L.t(R.string.call_generic), { onCall(unit) })
            CardButton(L.t(R.string.btn_close), onClose, color = Muted)
        }
    }
}

/** Local time of day of an epoch-seconds timestamp. */
private fun clock(ts: Double): String = SimpleDateFormat("HH:mm", Locale.US).format(Date((ts * 1000).toLong()))

/**
 * The push-to-talk bar: hold to talk (not while another unit holds the floor, nor before the
 * radio is ready), the radio's state, and the current channel in its colour; with more than one
 * channel a tap on it opens the picker, whose pick goes to [onJoin] (the channel's key).
 */
@Composable
fun PttBar(
    ptt: PttClient,
    channels: List<Api.Chan>,
    channelColors: Map<String, String>,
    onJoin: ((String) -> Unit)?,
    modifier: Modifier = Modifier,
) {
    val state = ptt.state.collectAsState().value
    val locked = ptt.locked.collectAsState()
    val speaker = ptt.speaker.collectAsState().value
    val slug = ptt.channel.collectAsState().value
    val host = ptt.channelHost.collectAsState().value
    val chanLocked = PttKeys.channelLocked.collectAsState().value
    val picking = remember { mutableStateOf(false) }
    val chanKey = if (host.isNullOrBlank()) slug else "$host/$slug"
    // Stays true while talking, so the running press is not restarted when the state moves on.
    val ready = state == PttClient.State.READY || state == PttClient.State.TALKING || state == PttClient.State.DENIED
    val text = when (state) {
        PttClient.State.IDLE -> L.t(R.string.radio_idle)
        PttClient.State.CONNECTING -> L.t(R.string.state_connecting)
        PttClient.State.ERROR -> L.t(R.string.ptt_no_link)
        PttClient.State.TALKING -> L.t(R.string.ptt_talking)
        PttClient.State.DENIED -> L.t(R.string.ptt_denied)
        PttClient.State.READY -> when {
            locked.value && speaker != null -> "${humanName(speaker)} · ${L.t(R.string.unit_speaking)}"
            locked.value -> L.t(R.string.ptt_locked)
            else -> L.t(R.string.ptt_ready)
        }
    }
    val tint = when {
        state == PttClient.State.TALKING -> Alert
        state == PttClient.State.DENIED || locked.value -> Warn
        ready -> Accent
        else -> Muted
    }
    Row(
        modifier.heightIn(min = TAP + 16.dp).background(Surface1).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.weight(1f).height(TAP).clip(RoundedCornerShape(14.dp))
                .background(tint.copy(alpha = if (state == PttClient.State.TALKING) 0.85f else 0.22f))
                .pointerInput(ready, ptt, locked, block = MainActivityPttBarClosure1x3x1(ready, ptt, locked))
                .testTag("ptt"),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text, color = if (state == PttClient.State.TALKING) Ground else tint,
                fontSize = 20.sp, fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.width(12.dp))
        Box {
            val name = channels.find { it.key == chanKey }?.name ?: slug
            Text(
                (if (chanLocked) "🔒 " else "") + name.ifBlank { L.t(R.string.chan_pick) } + (if (channels.size > 1) " ▾" else ""),
                color = if (slug.isBlank()) Muted else channelColor(slug, channelColors),
                fontSize = 20.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.widthIn(min = 120.dp).heightIn(min = TAP).clip(RoundedCornerShape(10.dp))
                    .pointerInput(channels, block = MainActivityPttBarClosure1x4x1x1(channels, picking))
                    .padding(horizontal = 14.dp, vertical = 14.dp),
            )
            DropdownMenu(
                expanded = picking.value,
                onDismissRequest = remember(picking) { MainActivityPttBarClosure1x4x1x3x1(picking) },
                modifier = Modifier.background(Surface1),
                content = { MainActivityPttBarClosure1x4x1x4(channels, channelColors, chanKey, onJoin, picking, ptt)(this) },
            )
        }
    }
}
