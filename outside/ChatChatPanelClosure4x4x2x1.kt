/*
 * Sends the trimmed draft when invoked, ignoring the tap position, then pulls newer messages into
 * the list. The draft is cleared at once and restored only on failure. On success, fresh messages
 * are appended, the last-seen id is raised and the list scrolls to its end.
 */
package il.lansafen.field

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ChatChatPanelClosure4x4x2x1(
    private val scope:    CoroutineScope,
    private val draftState: MutableState<String>,
    private val prioState:  MutableState<Int>,
    private val listState:  LazyListState,
    private val token:    String,
    private val noteState:  MutableState<String>,
    private val lastIdState: MutableState<Int>,
    private val msgsState:  MutableState<List<Api.ChatMsg>>
) : (Offset) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") at: Offset) {
        // A blank or whitespace-only draft sends nothing and stays unchanged.
        val text = draftState.value.trim(); if (text.isEmpty()) return
        draftState.value = ""
        // The priority is read before launching, so later changes don't affect this send.
        val p = prioState.value
        scope.launch {
            val ok = withContext(Dispatchers.IO) {
                Api.chatSend(token, 0, text, true, p) }
            // On failure, show a note and put the text back into the draft
            if (!ok) { noteState.value = "השליחה נכשלה"; draftState.value = text; return@launch }
            noteState.value = ""
            val fresh = withContext(Dispatchers.IO,
                ChatChatPanelFreshClosure4x4x2x1x1x1(token, lastIdState))
            if (fresh.isNotEmpty()) {
                msgsState.value = msgsState.value + fresh
                // Taking the max keeps the id from moving back, e.g. stored 40 and fresh ids 38
                // and 39 keep 40.
                lastIdState.value = maxOf(lastIdState.value, fresh.maxOf { it.id })
                // For example, 12 messages scroll to index 11.
                val last = (msgsState.value.size - 1).coerceAtLeast(0)
                listState.scrollToItem(last)
            }
        }
    }
}
