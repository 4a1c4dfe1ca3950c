/*
 * Sends a lite heartbeat for the given token, id and name, returning the server's channel
 * directive or null.
 */
package il.lansafen.field

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class MainActivityOperationalClosure17x1(
    private val token: String,
    private val id: String,
    private val who: String,
    private val at: Pair<Double?, Double?>,
    private val myAcc: MutableState<Float?>,
) : suspend (CoroutineScope) -> Api.ChanDirective? {
    /**
     * Accuracy is read from myAcc at call time, battery is always null, and exceptions are not
     * caught here.
     */
    override suspend fun invoke(scope: CoroutineScope): Api.ChanDirective? =
        Api.heartbeat(token, id, who, at.first, at.second,
                      battery = null, accuracyM = myAcc.value, lite = true)
}
