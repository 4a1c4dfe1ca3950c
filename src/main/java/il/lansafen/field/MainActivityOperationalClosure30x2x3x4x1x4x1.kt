/*
 * Calls refreshEvents with the captured state holders and the id taken from event e.
 */
package il.lansafen.field

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class MainActivityOperationalClosure30x2x3x4x1x4x1(private val e: JSONObject, private val refreshing: MutableState<Boolean>, private val venue: Boolean, private val token: String, private val events: MutableState<List<JSONObject>>, private val openEvent: MutableState<JSONObject?>, private val banner: MutableState<String>) : suspend (CoroutineScope) -> Unit {
    /**
     * optString gives an empty string rather than null when e has no id key, so refreshEvents
     * always gets a non-null id.
     */
    override suspend fun invoke(scope: CoroutineScope) { refreshEvents(refreshing, venue, token, events, openEvent, banner, e.optString("id")) }
}
