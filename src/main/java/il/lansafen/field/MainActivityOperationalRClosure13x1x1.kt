/*
 * Requests a snap for a fixed position plus the bearing current at call time, returning null if
 * the request throws.
 */
package il.lansafen.field

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class MainActivityOperationalRClosure13x1x1(
    private val token: String,
    private val at: Pair<Double, Double>,
    private val myBearing: MutableState<Float?>,
) : suspend (CoroutineScope) -> Api.Snap? {
    override suspend fun invoke(scope: CoroutineScope): Api.Snap? =
        runCatching { Api.snap(token, at.first, at.second, myBearing.value) }.getOrNull()
}
