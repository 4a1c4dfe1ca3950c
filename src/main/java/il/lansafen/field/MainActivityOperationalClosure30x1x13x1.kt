package il.lansafen.field

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Set the tone profile for one device, update local state, show an error banner on failure. */
internal class MainActivityOperationalClosure30x1x13x1(
    private val token: String,
    private val id: String,
    private val mode: String,
    private val silentMap: MutableState<Map<String, Int?>>,
    private val banner: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val r = withContext(Dispatchers.IO) { runCatching { Api.setDeviceSilent(token, id, mode) } }
        r.onSuccess { silentMap.value = silentMap.value + (id to it) }
        r.onFailure { banner.value = L.t(R.string.tones_failed) }
    }
}
