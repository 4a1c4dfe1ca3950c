/*
 * Runs an endless loop that checks, on each tick, whether location fixes are still arriving, and
 * re-registers the shared listener through arm once more than 8 s pass without one. Each re-arm is
 * counted and logged as a diagnostic event. After two re-arms, while liveStreamSeen is not true,
 * the tick drops to 1 s and every tick also calls oneShot. The loop has no exit of its own and
 * ends only when its coroutine is cancelled, since delay then throws.
 */
package il.lansafen.field

import android.content.Context
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * GPS watchdog: re-arms the listener when no fix arrived for 8s. After two
 * re-arms without any live fix it polls every second and adds one-shot
 * requests.
 */
internal class MainActivityOperationalWatchdogClosure7x1(
    private val liveStreamSeen: AtomicReference<Boolean?>,
    private val lm: LocationManager?,
    private val token: String,
    private val selfId: String,
    private val locGranted: State<Boolean>,
    private val providers: List<String>,
    private val effect: DisposableEffectScope,
    private val ctx: Context,
    private val myFix: MutableState<Pair<Double, Double>?>,
    private val myAcc: MutableState<Float?>,
    private val lastFixAt: MutableState<Long>,
    private val myBearing: MutableState<Float?>,
    private val listener: MainActivityOperationalListenerClosure7x1,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        var rearms = 0
        while (true) {
            // The condition treats null the same as false. Example: after the second re-arm with
            // no live stream seen, ticks go from 5_000 ms to 1_000 ms.
            delay(if (liveStreamSeen.get() != true && rearms >= 2) 1_000L else 5_000L)
            // Without permission or a LocationManager the tick is skipped, so rearms stays
            // unchanged.
            if (!locGranted.value) continue
            lm ?: continue
            if (liveStreamSeen.get() != true && rearms >= 2) {
                oneShot(
                    lm,
                    providers,
                    locGranted,
                    effect,
                    ctx,
                    token,
                    selfId,
                    myFix,
                    myAcc,
                    lastFixAt,
                    myBearing,
                )
            }
            // lastFixAt must use the elapsedRealtime clock. Example: last fix at 0, ticks at 5 s
            // (idle 5000, no action) and 10 s (idle 10000, re-arm).
            val idle = SystemClock.elapsedRealtime() - lastFixAt.value
            if (idle > 8_000L) {
                runCatching { lm?.removeUpdates(listener) }
                arm(
                    lm,
                    providers,
                    locGranted,
                    lastFixAt,
                    effect,
                    listener,
                    token = token,
                    selfId = selfId,
                    why = "watchdog",
                )
                // rearms is never reset here, so once it reaches 2 the fast one-shot mode lasts
                // until liveStreamSeen becomes true. The logged oneshot flag is computed after
                // this increment.
                rearms++
                VehicleDiag.event(
                    token,
                    selfId,
                    "gps_watchdog_rearm",
                    "idle ${idle}ms rearms=$rearms oneshot=${liveStreamSeen.get() != true && rearms >= 2}",
                )
            }
        }
    }
}
