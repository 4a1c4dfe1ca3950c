package il.lansafen.field

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The events list: newest first, under a header for each day (today, yesterday, a date);
 * a tap on an event hands it to [onOpen]. Shows no_events when there are none.
 */
@Composable
fun EventsRail(events: List<JSONObject>, onOpen: ((JSONObject) -> Unit)?, modifier: Modifier = Modifier) {
    val rows = remember(events) { eventRows(events) }
    // One tap handler for the life of the rail, so the rows' tap detectors don't restart with each new caller lambda.
    val latest = rememberUpdatedState(onOpen)
    val open = remember { { e: JSONObject -> latest.value?.invoke(e) ?: Unit } }
    if (rows.isEmpty()) {
        Box(modifier, contentAlignment = Alignment.Center) {
            Text(L.t(R.string.no_events), color = Muted, fontSize = 18.sp, modifier = Modifier.padding(16.dp))
        }
        return
    }
    LazyColumn(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val row = MainActivityEventsRailInvokeInlinedItemsDefaultClosure1x1x4(rows, open)
        items(
            count = rows.size,
            key = MainActivityEventsRailInvokeInlinedItemsDefaultClosure1x1x2(::rowKey, rows),
            contentType = MainActivityEventsRailInvokeInlinedItemsDefaultClosure1x1x3(
                MainActivityEventsRailInvokeInlinedItemsDefaultClosure1x1x1, rows,
            ),
            // Called, not handed over: a class of a @Composable function type lacks the generic invoke bridge.
        ) { index -> row(this, index) }
    }
}

/** The rows of the rail: the events newest first, a day header before each day's first event. */
private fun eventRows(events: List<JSONObject>): List<EventRow> {
    val out = ArrayList<EventRow>()
    var day: String? = null
    for (ev in events.distinctBy(::eventKey).sortedByDescending { eventTime(it) ?: Long.MIN_VALUE }) {
        val label = whenLabel(eventTime(ev))
        if (label != day) { out.add(EventRow(header = label)); day = label }
        out.add(EventRow(event = ev))
    }
    return out
}

/** An event's identity in the rail: its id, or the object itself when it has none. */
private fun eventKey(ev: JSONObject): String =
    ev.optString("id").ifBlank { "#" + System.identityHashCode(ev) }

/** The list key of a row: "h:" and the day, or "e:" and the event. */
private fun rowKey(row: EventRow): Any = row.header?.let { "h:$it" } ?: ("e:" + eventKey(row.event!!))

/**
 * One event, full-size over the screen on its own scrim (a tap on the scrim closes it): title,
 * kind and department colour, its fields, since when it is open, the dispatch notes, the photos
 * (a tap shows one full-screen; add photo hands over to [onAddPhoto]) and the unit's notes with
 * save. Buttons: refresh, navigate ([onGo], null when the event has no position), close the event
 * (the first tap arms, the second calls [onCloseEvent]) and close the sheet.
 */
@Composable
fun EventSheet(
    ev: JSONObject,
    refreshing: Boolean,
    uploading: Boolean,
    onClose: () -> Unit,
    onRefresh: () -> Unit,
    onGo: (() -> Unit)?,
    onCloseEvent: () -> Unit,
    onSaveNotes: (String) -> Unit,
    onAddPhoto: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val id = ev.optString("id")
    val notes = text(ev, "notes")
    val armed = remember(id) { mutableStateOf(false) }
    val draft = remember(id, notes) { mutableStateOf(notes) }
    val saved = remember(id) { mutableStateOf(false) }
    val viewing = remember(id) { mutableStateOf<String?>(null) }
    val kind = evKind(ev)
    val dept = ev.optString("dept").ifBlank { kind }
    val color = deptLine(dept)
    val closed = ev.optString("status") == "closed" || ev.optBoolean("closed")

    Box(
        modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f))
            .pointerInput(onClose) { detectTapGestures(onTap = MainActivityEventSheetClosure1x1x1(onClose)) }
            .testTag("event_sheet"),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.widthIn(max = 960.dp).fillMaxWidth().fillMaxHeight().padding(20.dp)
                .clip(RoundedCornerShape(16.dp)).background(Surface1)
                .pointerInput(Unit) { detectTapGestures(onTap = MainActivityEventSheetClosure2x1x1) },
        ) {
            // The head: colour bar, title, kind and department; the buttons.
            Column(Modifier.fillMaxWidth().background(color.copy(alpha = 0.13f)).padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.width(6.dp).height(44.dp).background(color))
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            ev.optString("title").ifBlank { ev.optString("message") }
                                .ifBlank { kindLabel(kind).ifBlank { L.t(R.string.event) } },
                            color = Ink, fontSize = 24.sp, fontWeight = FontWeight.Bold, maxLines = 2,
                        )
                        val line = listOf(ev.optString("cat").ifBlank { kindLabel(kind) }, ev.optString("dept"))
                            .filter { it.isNotBlank() }.distinct().joinToString(" · ")
                        if (line.isNotBlank()) Text(line, color = color, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    }
                    if (closed) Text(L.t(R.string.ev_closed), color = Muted, fontSize = 16.sp)
                }
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    SheetButton(
                        L.t(if (refreshing) R.string.btn_refreshing else R.string.btn_refresh), Ink,
                        MainActivityEventSheetClosure2x2x1x2x1x1x1(refreshing, onRefresh),
                    )
                    if (onGo != null) SheetButton(L.t(R.string.nav_go), Accent, MainActivityEventSheetClosure2x2x1x2x3x1x1x1(onGo))
                    if (!closed) SheetButton(
                        L.t(if (armed.value) R.string.btn_close_event_confirm else R.string.btn_close_event),
                        if (armed.value) Alert else Warn,
                        MainActivityEventSheetClosure2x2x1x2x4x1x1(onCloseEvent, armed),
                    )
                    Spacer(Modifier.weight(1f))
                    SheetButton(L.t(R.string.btn_close), Muted, MainActivityEventSheetClosure2x2x1x2x6x1x1(onClose))
                }
            }
            // The body: fields, times, notes and photos.
            Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp)) {
                FieldRow(L.t(R.string.f_address), ev.optString("location").ifBlank { ev.optString("addr") }.ifBlank { text(ev, "address") })
                FieldRow(L.t(R.string.f_coords), coords(ev))
                FieldRow(L.t(R.string.f_caller_name), text(ev, "caller_name"))
                FieldRow(L.t(R.string.f_caller_phone), text(ev, "caller_phone"))
                FieldRow(L.t(R.string.f_source), text(ev, "source"))
                FieldRow(L.t(R.string.f_assigned), text(ev, "assigned"))
                eventTime(ev)?.let { t ->
                    FieldRow(L.t(R.string.ev_open), whenLabel(t) + " " + SimpleDateFormat("HH:mm", Locale.US).format(Date(t)))
                    val end = ev.optDouble("closed_ts").takeIf { closed && !it.isNaN() }?.let { (it * 1000).toLong() }
                        ?: System.currentTimeMillis()
                    FieldRow(L.t(R.string.ev_handle_time), L.t(R.string.dur_min, ((end - t) / 60_000L).coerceAtLeast(0L)))
                }
                val dispatch = text(ev, "dispatch_notes").ifBlank { text(ev, "description") }.ifBlank { text(ev, "message") }
                if (dispatch.isNotBlank()) {
                    Spacer(Modifier.height(12.dp))
                    Text(L.t(R.string.notes_dispatch), color = Muted, fontSize = 16.sp)
                    Text(dispatch, color = Ink, fontSize = 18.sp, modifier = Modifier.padding(top = 4.dp))
                }
                // The photos, and add photo.
                Spacer(Modifier.height(12.dp))
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
                ) {
                    for (path in photos(ev)) EventPhoto(path, onOpen = { viewing.value = it })
                    Box(
                        Modifier.size(120.dp).clip(RoundedCornerShape(10.dp)).background(Surface2)
                            .pointerInput(uploading, onAddPhoto) {
                                detectTapGestures(onTap = MainActivityEventSheetClosure2x2x2x2x2x1x1(uploading, onAddPhoto))
                            }
                            .testTag("add_photo"),
                        contentAlignment = Alignment.Center,
                    ) { Text(if (uploading) "…" else "+ 📷", color = Accent, fontSize = 22.sp, fontWeight = FontWeight.Bold) }
                }
                // The unit's notes.
                Spacer(Modifier.height(12.dp))
                Text(L.t(R.string.notes), color = Muted, fontSize = 16.sp)
                OutlinedTextField(
                    value = draft.value,
                    onValueChange = { draft.value = it; saved.value = false },
                    placeholder = { Text(L.t(R.string.note_add_hint), color = Muted) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 96.dp).padding(top = 4.dp).testTag("ev_notes"),
                )
                Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    SheetButton(L.t(R.string.note_save), Accent, MainActivityEventSheetClosure2x2x2x11x1x1(onSaveNotes, saved, draft))
                    if (saved.value) Text(L.t(R.string.note_saved), color = Accent, fontSize = 16.sp, modifier = Modifier.padding(horizontal = 12.dp))
                }
            }
        }
        viewing.value?.let { PhotoViewer(it, onClose = { viewing.value = null }) }
    }
}

/** One photo of an event, downloaded from [path] (absolute, or a path on the server); a tap hands its address to [onOpen]. */
@Composable
internal fun EventPhoto(path: String, onOpen: (String) -> Unit) {
    val abs = remember(path) { absUrl(path) }
    val bmp = rememberPhoto(abs)
    Box(
        Modifier.size(120.dp).clip(RoundedCornerShape(10.dp)).background(Surface2)
            .pointerInput(abs, onOpen) { detectTapGestures(onTap = MainActivityEventPhotoClosure2x1x1(onOpen, abs)) }
            .testTag("ev_photo"),
        contentAlignment = Alignment.Center,
    ) {
        if (bmp != null) Image(bmp.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else Text("…", color = Muted, fontSize = 20.sp)
    }
}

/** The photo at [abs] over the whole screen; a tap closes it. */
@Composable
internal fun PhotoViewer(abs: String, onClose: () -> Unit) {
    val bmp = rememberPhoto(abs)
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .pointerInput(onClose) { detectTapGestures(onTap = MainActivityPhotoViewerClosure1x1x1(onClose)) }
            .testTag("photo_viewer"),
        contentAlignment = Alignment.Center,
    ) {
        if (bmp != null) Image(bmp.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        else Text("…", color = Muted, fontSize = 24.sp)
    }
}

/** The photo at [abs], null until it is downloaded (and when that fails). */
@Composable
private fun rememberPhoto(abs: String): Bitmap? =
    produceState<Bitmap?>(null, abs) { value = io(MainActivityEventPhotoGotClosure1x1x1(abs)) }.value

/** A flat button of the sheet, in [color]. */
@Composable
private fun SheetButton(label: String, color: Color, onTap: (Offset) -> Unit) {
    Box(
        Modifier.heightIn(min = TAP).clip(RoundedCornerShape(10.dp)).background(color.copy(alpha = 0.18f))
            .pointerInput(onTap) { detectTapGestures(onTap = onTap) }
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = color, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
}

/** One label / value line of the sheet; nothing when the value is blank. */
@Composable
private fun FieldRow(label: String, value: String) {
    if (value.isBlank()) return
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
        Text(label, color = Muted, fontSize = 16.sp, modifier = Modifier.width(160.dp))
        Text(value, color = Ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
    }
}

/** A field as text: "" when missing or null; a list joined with commas. */
private fun text(ev: JSONObject, key: String): String = when (val v = ev.opt(key)) {
    null, JSONObject.NULL -> ""
    is JSONArray -> (0 until v.length()).map { v.opt(it) }.filter { it != null && it != JSONObject.NULL }
        .map { (it as? JSONObject)?.let { o -> o.optString("name").ifBlank { o.optString("id") } } ?: it.toString() }
        .filter { it.isNotBlank() }.joinToString(", ")
    else -> v.toString()
}

/** "lat, lng" with five decimals; "" when the event has no position. */
private fun coords(ev: JSONObject): String {
    if (ev.isNull("lat") || ev.isNull("lng")) return ""
    val lat = ev.optDouble("lat"); val lng = ev.optDouble("lng")
    if (lat.isNaN() || lng.isNaN()) return ""
    return String.format(Locale.US, "%.5f, %.5f", lat, lng)
}

/** The event's photos: the non-blank entries of field_attachments. */
private fun photos(ev: JSONObject): List<String> {
    val arr = ev.optJSONArray("field_attachments") ?: return emptyList()
    return (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() && it != "null" }
}

/** A photo's address: as it is when absolute, else resolved against the server ([Api.BASE]). */
internal fun absUrl(path: String): String =
    if (path.startsWith("http://") || path.startsWith("https://")) path
    else runCatching { URI(Api.BASE).resolve(path).toString() }.getOrDefault(Api.BASE.trimEnd('/') + "/" + path.trimStart('/'))
