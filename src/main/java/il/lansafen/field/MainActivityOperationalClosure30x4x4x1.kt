/*
 * Reloads the events after one event changes by passing that event's id to refreshEvents, together
 * with the shared list, open-event, refreshing and banner states.
 */
package il.lansafen.field

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Refresh after an event mutation, keeping that event open. */
internal class MainActivityOperationalClosure30x4x4x1(
    private val ev: JSONObject,
    private val refreshing: MutableState<Boolean>,
    private val venue: Boolean,
    private val token: String,
    private val events: MutableState<List<JSONObject>>,
    private val openEvent: MutableState<JSONObject?>,
    private val banner: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The id is read from ev on each invocation, so an edit to that JSONObject made before a
        // run is seen by that run.
        refreshEvents(refreshing, venue, token, events, openEvent, banner, ev.optString("id"))
    }
}
