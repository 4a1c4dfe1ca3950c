/*
 * Saves an event's note text off the main thread, as a suspend function object taking a
 * CoroutineScope that it never uses.
 */
package il.lansafen.field

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Persist an event's notes off-main, reporting any failure via the banner. */
internal class MainActivityOperationalClosure30x4x3x1(
    private val token: String,
    private val ev: JSONObject,
    private val text: String,
    private val banner: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.IO) {
            // runCatching stops any failure from escaping the coroutine and shows its message, or
            // empty text if it has none, in the banner; a successful save leaves the banner
            // unchanged.
            runCatching { Api.setEventNotes(token, ev.optString("id"), text) }
                .onFailure { banner.value = L.t(R.string.note_save_failed, it.message.orEmpty()) }
        }
    }
}
