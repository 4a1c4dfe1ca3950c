/*
 * Draws one row of an events list inside a lazy list. The class is itself a composable function:
 * it takes the item scope and an index, looks the row up in items, and draws either a section
 * header or a tappable event card. Event cards read fields from a JSONObject, falling back
 * whenever a field is blank. They tint the card with a colour taken from the department or kind,
 * and on tap pass that event's JSON to onOpen.
 */
package il.lansafen.field

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Implements the composable function type directly, so an instance can stand in for a lazy list's
 * item content lambda; the scope argument is not used.
 */
class MainActivityEventsRailInvokeInlinedItemsDefaultClosure1x1x4(
    private val items: List<EventRow>,
    private val onOpen: (JSONObject) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, otherwise this lookup throws.
        val row = items[index]
        val hdr = row.header
        when {
            // A row with a header is drawn only as header text; its event is never read.
            hdr != null ->
                Text(
                    hdr,
                    Modifier.padding(top = 6.dp, bottom = 2.dp),
                    color = Accent, fontSize = 16.sp, fontWeight = FontWeight.Black
                )

            else -> {
                // Rows without a header must carry an event; a row where both are null throws
                // here.
                val ev = row.event!!
                // A missing or blank "dept" falls back to evKind(ev), so the card colour still
                // follows the event's kind.
                val dept = ev.optString("dept").ifBlank { evKind(ev) }
                val color = deptLine(dept)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = TAP + 16.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(color.copy(alpha = .13f))
                        .pointerInput(ev, onOpen) {
                            // pointerInput is keyed on ev and onOpen, so the tap detector restarts
                            // when either changes and a reused slot opens its new event rather
                            // than the previous one.
                            detectTapGestures(onTap = MainActivityEventsRailClosure1x1x1x1x1(onOpen, ev))
                        },
                    verticalAlignment = Alignment.Top
                ) {
                    // Full-strength stripe of the same colour that tints the card at 13% alpha.
                    Box(Modifier
                        .width(6.dp)
                        .fillMaxHeight()
                        .background(color))
                    Column(
                        Modifier
                            .weight(1f)
                            .padding(14.dp)
                    ) {
                        // The title falls back from title to message to the kind label to the
                        // localized generic event string, moving on only when the previous value
                        // is blank.
                        Text(
                            ev
                                .optString("title")
                                .ifBlank { ev.optString("message") }
                                .ifBlank { kindLabel(evKind(ev)).ifBlank { L.t(R.string.event) } },
                            color = Ink,
                            fontSize = 19.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 2
                        )
                        Spacer(Modifier.height(4.dp))
                        // The category label is left out entirely when both "cat" and the kind
                        // label are blank, so no empty padded text remains.
                        Row(verticalAlignment = Alignment.Top) {
                            (ev.optString("cat").ifBlank { kindLabel(evKind(ev)) }).takeIf { it.isNotBlank() }
                                ?.let { Text(it, Modifier.padding(end = 10.dp), color = color, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
                            // Location takes the remaining width, so it shrinks before the time
                            // and closed labels; a dash shows when both "location" and "addr" are
                            // blank.
                            Text(
                                ev.optString("location").ifBlank { ev.optString("addr") }.ifBlank { "—" },
                                Modifier.weight(1f),
                                color = Muted,
                                fontSize = 16.sp
                            )
                            // The time label appears only when whenLabel returns a non-empty
                            // string.
                            whenLabel(eventTime(ev)).takeIf { it.isNotEmpty() }?.let {
                                Text(
                                    it,
                                    Modifier.padding(end = 10.dp),
                                    color = Muted,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                            // Either a "status" of "closed" or a true "closed" flag marks the
                            // event as closed.
                            if (ev.optString("status") == "closed" || ev.optBoolean("closed")) Text(
                                L.t(R.string.ev_closed), color = Muted,
                                fontSize = 14.sp
                            )
                        }
                    }
                }
            }
        }
    }
}
