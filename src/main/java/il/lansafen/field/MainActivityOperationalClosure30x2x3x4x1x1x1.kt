/*
 * Moves a unit's device to the channel named by slug, and shows a banner if the call fails.
 */
package il.lansafen.field

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class MainActivityOperationalClosure30x2x3x4x1x1x1(private val token: String, private val tenant: String, private val unit: FieldUnit, private val slug: String?, private val banner: MutableState<String>) : suspend (CoroutineScope) -> Unit {
    /**
     * The call runs on whatever dispatcher invokes this closure. Success changes no local state,
     * and a null slug is passed through as is.
     */
    override suspend fun invoke(scope: CoroutineScope) { runCatching { Api.setDeviceChannel(token, tenant, unit.id, slug) }.onFailure { banner.value = L.t(R.string.chan_move_failed) } }
}
