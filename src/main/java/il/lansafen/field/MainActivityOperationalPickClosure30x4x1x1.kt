package il.lansafen.field

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Read the picked image off-main, upload it to [ev], then refresh
 * so the new photo shows. A failed read or upload clears [uploading]
 * without refreshing.
 */
internal class MainActivityOperationalPickClosure30x4x1x1(
    private val ev: JSONObject,
    private val ctx: Context,
    private val uri: Uri,
    private val token: String,
    private val selfId: String?,
    private val uploading: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val venue: Boolean,
    private val events: MutableState<List<JSONObject>>,
    private val openEvent: MutableState<JSONObject?>,
    private val banner: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val id = ev.optString("id")
        // Whether the image reached the server.
        val ok = withContext(Dispatchers.IO) {
            try {
                val jpg = readScaledJpeg(ctx, uri) ?: return@withContext false
                Api.uploadAttachment(token, id, selfId.orEmpty(), jpg)
                true
            } catch (e: Throwable) {
                Log.w("OpsConsole", "attach failed", e)
                false
            }
        }
        uploading.value = false
        if (ok) refreshEvents(refreshing, venue, token, events, openEvent, banner, id)
    }
}
