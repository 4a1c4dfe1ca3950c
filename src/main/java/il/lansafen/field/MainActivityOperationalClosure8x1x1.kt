package il.lansafen.field

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the device's silent map into [silentMap]; failures are returned,
 * not thrown.
 */
internal class MainActivityOperationalClosure8x1x1(
    private val token: String,
    private val silentMap: MutableState<Map<String, Int?>>,
) : suspend (CoroutineScope) -> Result<Unit> {
    override suspend fun invoke(scope: CoroutineScope): Result<Unit> = runCatching {
        silentMap.value = Api.deviceSilent(token)
    }
}
