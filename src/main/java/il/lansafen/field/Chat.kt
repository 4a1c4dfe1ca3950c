package il.lansafen.field

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ===== צ'אט/הודעות =====
private const val CHAT_POLL_MS = 5000L
private const val ORG_THREAD = 0          // הודעה ארגונית לכולם
private const val CHAT_POLL_ERR = "שגיאת רשת — ההודעות לא מתעדכנות"
private val ChSurface = Color(0xFF0C1A24)
private val ChTile = Color(0xFF1B2F3C)
private val ChInk = Color(0xFFEAF2F5)
private val ChMuted = Color(0xFF8DA5B0)
private val ChAccent = Color(0xFF22D3A6)
private val PrioColor = listOf(Color(0xFF16A34A), Color(0xFFF59E0B), Color(0xFFDC2626))
private val PrioName = listOf("כללי", "בינוני", "חירום")
/**
 * Levels are clamped to 1..3 and shifted to indexes 0..2. For example, 0 maps to green "כללי" and
 * 7 maps to red "חירום".
 */
private fun prioColor(p: Int) = PrioColor[p.coerceIn(1, 3) - 1]
private fun prioName(p: Int) = PrioName[p.coerceIn(1, 3) - 1]
private fun hhmm(ts: Double): String {
    // ts is in seconds and may be fractional. For example, 1.5 becomes 1500 ms, shown in the
    // device's local time zone.
    val c = java.util.Calendar.getInstance().apply { timeInMillis = (ts * 1000).toLong() }
    return "%02d:%02d".format(c.get(java.util.Calendar.HOUR_OF_DAY), c.get(java.util.Calendar.MINUTE))
}

@Composable
fun BoxScope.ChatPanel(token: String) {
    val scope = rememberCoroutineScope()
    val open by ChatUi.open
    var msgs by remember { mutableStateOf(listOf<Api.ChatMsg>()) }
    var fromId by remember { mutableStateOf(0) }          // נקודת קריאה מקומית
    var draft by remember { mutableStateOf("") }
    var prio by remember { mutableStateOf(1) }
    var err by remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    // איפוס וטעינת פתיח כשמשתמש חדש מתחבר, ואז משיכה מחזורית
    LaunchedEffect(token) {
        // A blank token means no polling at all. A new token clears the list and restarts from id
        // 0.
        if (token.isBlank()) return@LaunchedEffect
        msgs = emptyList(); fromId = 0
        while (true) {
            val page = io { runCatching { Api.chat(token, fromId) }.getOrNull() }
            // Clears the error only if it is the poll error, so a send error stays until a send
            // succeeds or the panel opens.
            if (page == null) err = CHAT_POLL_ERR else if (err == CHAT_POLL_ERR) err = ""
            val fresh = page?.messages.orEmpty()
            if (fresh.isNotEmpty()) {
                // The first page after a reset is history, so it never adds to the unread count.
                val first = fromId == 0
                // Skips ids already in the list, such as a message added by a send before this
                // poll returned it. This keeps keys unique for the LazyColumn.
                val add = fresh.filter { f -> msgs.none { it.id == f.id } }   // הודעות ששלחנו כבר מוצגות
                msgs = msgs + add
                // The cursor only moves forward, to the highest id seen. The next poll asks for
                // messages after it.
                fromId = maxOf(fromId, fresh.maxOf { it.id })
                if (!ChatUi.open.value && !first) ChatUi.unread.value = ChatUi.unread.value + add.size
                // Auto-scroll happens only while the panel is visible.
                if (ChatUi.open.value) listState.scrollToItem(maxOf(0, msgs.size - 1))
            }
            delay(CHAT_POLL_MS)
        }
    }
    // פתיחת הפאנל מאפסת את מונה האדום ומגלגלת להודעה האחרונה
    LaunchedEffect(open) {
        if (open) {
            ChatUi.unread.value = 0; err = ""
            if (msgs.isNotEmpty()) listState.scrollToItem(msgs.size - 1)
        }
    }
    // Both effects run before this return, so polling and unread counting continue while the panel
    // is hidden.
    if (!open) return

    Column(
        Modifier.align(Alignment.Center).padding(16.dp)
            .width(520.dp).heightIn(max = 620.dp)
            .clip(RoundedCornerShape(14.dp)).background(ChSurface)
            .border(1.dp, ChMuted.copy(alpha = 0.35f), RoundedCornerShape(14.dp))
            .padding(12.dp),
    ) {
        // כותרת + סגירה
        Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("הודעות וצאט — כל הארגון", color = ChInk, fontSize = 19.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Box(
                Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)).background(ChTile)
                    .pointerInput(Unit) { detectTapGestures { ChatUi.open.value = false } },
                contentAlignment = Alignment.Center,
            ) { Text("✕", color = ChMuted, fontSize = 18.sp) }
        }
        // Errors reuse the red emergency colour.
        if (err.isNotBlank()) Text(err, color = PrioColor[2], fontSize = 14.sp, modifier = Modifier.padding(bottom = 4.dp))
        // רשימת הודעות
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState,
            verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Keys must be unique ids. The dedup on poll and on send keeps a repeated id out of
            // msgs.
            items(msgs, key = { it.id }) { m ->
                val dir = if (m.from == "me") "→ ארגוני" else "מ: ${m.from}"
                val dPr = m.priority.coerceAtLeast(1)
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(ChTile).padding(8.dp),
                ) {
                    Row {
                        Text("${hhmm(m.ts)}  $dir", color = ChMuted, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        Spacer(Modifier.width(6.dp))
                        Text("● ${prioName(dPr)}", color = prioColor(dPr), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                    Text(m.text, color = ChInk, fontSize = 17.sp)
                }
            }
        }
        // רמת דחיפות + שליחה
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            for (p in 1..3) {
                val sel = p == prio
                Box(
                    Modifier.weight(1f).height(46.dp).clip(RoundedCornerShape(10.dp))
                        .background(if (sel) prioColor(p) else ChTile)
                        .border(if (sel) 0.dp else 1.5.dp, if (sel) Color.Transparent else prioColor(p).copy(alpha = 0.6f), RoundedCornerShape(10.dp))
                        .pointerInput(p) { detectTapGestures { prio = p } },
                    contentAlignment = Alignment.Center,
                ) { Text("$p  ${prioName(p)}", color = if (sel) Color.White else ChInk, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1) }
            }
        }
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.weight(1f).heightIn(min = 48.dp).clip(RoundedCornerShape(10.dp)).background(ChTile).padding(horizontal = 10.dp, vertical = 12.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The placeholder is drawn under the empty field in the same Box.
                if (draft.isBlank()) Text("הודעה…", color = ChMuted, fontSize = 17.sp)
                BasicTextField(value = draft, onValueChange = { draft = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = ChInk, fontSize = 17.sp),
                    cursorBrush = SolidColor(ChAccent))
            }
            Box(
                Modifier.height(48.dp).widthIn(min = 104.dp).clip(RoundedCornerShape(10.dp))
                    .background(prioColor(prio))
                    .pointerInput(draft, prio) { detectTapGestures {
                        val txt = draft.trim()
                        if (txt.isEmpty()) return@detectTapGestures
                        // The draft is cleared before the request completes and is not restored on
                        // failure.
                        draft = ""
                        scope.launch {
                            val sent = io {
                                runCatching { Api.chatSend(token, ORG_THREAD, txt, prio) }
                                    .getOrElse { if (it is Api.ApiError && it.code == 401) throw it else null }
                            }
                            // עדכון אופטימי מיידי — בלי להמתין לסבב המשיכה הבא
                            if (sent != null) {
                                // Out-of-range levels are stored as 0. The list then shows them as
                                // level 1 via coerceAtLeast.
                                val dPr = if (prio in 1..3) prio else 0
                                // The poll may have already added this id while the send was in
                                // flight.
                                if (msgs.none { it.id == sent }) msgs = msgs + Api.ChatMsg(id = sent, from = "me",
                                    to = ORG_THREAD, text = txt, ts = System.currentTimeMillis() / 1000.0, priority = dPr)
                                listState.scrollToItem(msgs.size - 1)
                                // A successful send returns the selector to level 1.
                                prio = 1; err = ""
                            } else err = "שגיאת רשת — ההודעה לא נשלחה"
                        }
                    } },
                contentAlignment = Alignment.Center,
            ) { Text("שלח", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold) }
        }
    }
}
