/*
 * Sends a full heartbeat with position, battery, accuracy, bearing, speed, device kind and the
 * channel held in PttKeys.live, returning the server's channel directive or null.
 */
package il.lansafen.field

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class MainActivityOperationalDirClosure15x1(
    private val token: String,
    private val id: String,
    private val who: String,
    private val beatAt: Pair<Double, Double>?,
    private val batt: Int?,
    private val vehicle: Boolean,
    private val myAcc: MutableState<Float?>,
    private val myBearing: MutableState<Float?>,
    private val mySpeed: MutableState<Float?>,
) : suspend (CoroutineScope) -> Api.ChanDirective? {
    /**
     * The states are read at call time; deviceKind is "vehicle" only when vehicle is true, and
     * channel fields go as null when PttKeys.live is null or blank.
     */
    override suspend fun invoke(scope: CoroutineScope): Api.ChanDirective? = Api.heartbeat(
        token, id, who, beatAt?.first, beatAt?.second, batt, myAcc.value,
        bearing = myBearing.value,
        speedMps = mySpeed.value,
        deviceKind = if (vehicle) "vehicle" else "tablet",
        channel = PttKeys.live?.channel?.value?.takeIf { it.isNotBlank() },
        channelHost = PttKeys.live?.channelHost?.value?.takeIf { it.isNotBlank() },
    )
}
