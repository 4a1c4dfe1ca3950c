/*
 * Runs as a suspend lambda over shared Compose state. The close call runs on Dispatchers.IO, and
 * runCatching turns any failure into the banner text and does not rethrow it. So the reset and the
 * reload below run whether or not the close succeeded.
 */
package il.lansafen.field

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Close an event off-main, reset openEvent to null, then refresh the event list. */
internal class MainActivityOperationalClosure30x4x2x1(
    private val token: String,
    private val id: String,
    private val banner: MutableState<String>,
    private val openEvent: MutableState<JSONObject?>,
    private val refreshing: MutableState<Boolean>,
    private val venue: Boolean,
    private val events: MutableState<List<JSONObject>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.IO) {
            // A failure becomes a translated banner.
            runCatching { Api.closeEvent(token, id) }
                .onFailure { banner.value = L.t(R.string.ev_close_failed, it.message.orEmpty()) }
        }
        // This runs back on the caller's context after withContext returns, so the shared state is
        // written there and not on the IO thread.
        openEvent.value = null
        refreshEvents(refreshing, venue, token, events, openEvent, banner, null)
    }
}
