/*
 * Sets one device's silent mode over the Api and records the returned value under that device's
 * id, or shows a failure banner.
 */
package il.lansafen.field

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MainActivityOperationalClosure30x2x3x4x1x19x1(private val token: String, private val id: String, private val mode: String, private val silentMap: MutableState<Map<String, Int?>>, private val banner: MutableState<String>) : suspend (CoroutineScope) -> Unit {
    /**
     * withContext puts only the network call on the IO dispatcher, so the map and banner writes
     * run back on the caller's dispatcher. A new map is assigned rather than mutated in place,
     * which replaces any earlier entry for the same id.
     */
    override suspend fun invoke(scope: CoroutineScope) { withContext(Dispatchers.IO) { runCatching { Api.setDeviceSilent(token, id, mode) } }.onSuccess { ms -> silentMap.value = silentMap.value + (id to ms) }.onFailure { banner.value = L.t(R.string.tones_failed) } }
}
