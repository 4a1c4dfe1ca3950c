package il.lansafen.field

import android.content.Context
import android.os.BatteryManager
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Tracker beat engine: two concurrent coroutine loops per seat.
 *  - the FULL beat sends the fix (only when one is due), battery, accuracy, course, speed,
 *    the live PTT channel and the overlay status, and handles the reply: quiet verdict,
 *    forced channel, channel set refresh and update check;
 *  - the LITE beat sends fix-only heartbeats while moving or on power, at the adaptive cadence.
 *
 * [AdaptiveBeat] paces both.
 *
 * Process-scoped: [start] restarts the loops only on an identity change, [stop] cancels them.
 */
object BeatEngine {

    /** The authenticated identity the beat runs under. */
    data class Seat(val token: String, val id: String, val who: String, val tenant: String?, val vehicle: Boolean)

    @Volatile
    private var scope: CoroutineScope? = null

    /** Who the running loops were started for — so [start] restarts only on an identity change. */
    @Volatile
    private var seat: Seat? = null

    /** Called with the refreshed channel set. */
    @Volatile
    var onChannels: ((Api.ChanSet) -> Unit)? = null

    /** Called when the server requests an update check. */
    @Volatile
    var onCheckUpdate: (() -> Unit)? = null

    @Synchronized
    fun start(ctx: Context, s: Seat) {
        if (seat == s && scope != null) return // already beating for this identity
        stopInternal()
        seat = s
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO).apply {
            launch { fullBeat(ctx, s) }
            launch { liteBeat(ctx, s) }
        }
    }

    @Synchronized
    fun stop() {
        stopInternal()
    }

    private fun stopInternal() {
        scope?.cancel()
        scope = null
        seat = null
    }

    private suspend fun fullBeat(ctx: Context, s: Seat) {
        // Last-seen channels revision — starts null: the first reply only records the rev
        // (no refresh), a later change of it triggers a refresh.
        var seenRev: String? = null
        while (true) {
            val quietBeat = PttKeys.quiet.value
            // A vehicle seat counts as on power.
            val wake = s.vehicle || isOnPower(ctx)
            AdaptiveBeat.onPower = wake
            // The beat ships a fix ONLY when one is wanted: an explicit ask, movement, power or
            // the sanity net — and never while quiet (the beat then carries liveness only).
            val fix = if (!quietBeat && (PttKeys.wantFixBeat || AdaptiveBeat.moving || wake || AdaptiveBeat.sanityDue())) {
                LocEngine.fix.value
            } else {
                null
            }
            if (fix != null) {
                AdaptiveBeat.markSent()
                PttKeys.wantFixBeat = false
            }
            val batt = runCatching {
                (ctx.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager)
                    ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            }.getOrNull()
            // Accuracy, course and speed ride every beat; the channel fields only when the live
            // PTT client belongs to this seat's tenant.
            val hb = runCatching {
                Api.heartbeat(
                    s.token, s.id, s.who, fix?.first, fix?.second, batt, LocEngine.acc.value,
                    bearing = LocEngine.bearing.value,
                    speed = LocEngine.speed.value,
                    seat = if (s.vehicle) "vehicle" else "tablet",
                    channel = PttKeys.live?.takeIf { PttKeys.tenant == s.tenant }?.channel?.value?.takeIf(String::isNotBlank),
                    expectedChannelHost = PttKeys.live?.takeIf { PttKeys.tenant == s.tenant }?.channelHost?.value?.takeIf(String::isNotBlank),
                    activity = PttOverlayService.status(ctx),
                )
            }.getOrNull()
            // A fix that was not delivered is asked for again on the next beat.
            if (fix != null && hb == null) PttKeys.wantFixBeat = true
            // Apply the quiet verdict (only when the reply carries a sequence) before any other
            // response handling.
            if (hb != null && hb.quietSeq >= 0) {
                PttKeys.applyQuiet(hb.quiet, hb.quietSeq)
            }
            if (hb != null) PttKeys.applyForcedChannel(hb)
            // Channels-changed detector: the beat reply IS the signal — no polling, no push.
            val rev = hb?.channelsRev
            if (rev != null && seenRev != null && rev != seenRev) {
                runCatching { Api.pttChannelSet(s.token) }.getOrNull()?.let { fresh ->
                    PttKeys.channels.value = fresh.channels
                    fresh.tenantName?.let { PttKeys.tenantName.value = it }
                    runCatching { PttKeys.channelColors.value = Api.channelColors(s.token) }
                    onChannels?.invoke(fresh)
                    Log.i("Hamal360Field", "channel set refreshed (rev $rev): ${fresh.channels.size}")
                }
            }
            if (rev != null) seenRev = rev
            // checkUpdate: the server asks this tracker to run an update check now.
            if (hb?.checkUpdate == true) {
                onCheckUpdate?.invoke()
            }
            // Next full beat: 20 s when moving or on power, 25 s otherwise — cut short by a
            // beat kick.
            val cadenceMs = if (!AdaptiveBeat.moving && !wake) 25_000L else 20_000L
            withTimeoutOrNull(cadenceMs) { PttKeys.beatKick.receive() }
        }
    }

    private suspend fun liteBeat(ctx: Context, s: Seat) {
        while (true) {
            // QUIET: no lite passes at all.
            if (PttKeys.quiet.value) {
                delay(5_000)
                continue
            }
            val wake = s.vehicle || isOnPower(ctx) // a vehicle seat counts as on power
            AdaptiveBeat.onPower = wake
            val interval = AdaptiveBeat.delayMs(wake)
            if (!AdaptiveBeat.moving && !wake || interval >= 15_000L) {
                // Neither moving nor on power, or a slow cadence: no lite beat, re-check in 5 s.
                delay(5_000)
                continue
            }
            val fix = LocEngine.fix.value
            if (fix != null) runCatching {
                Api.heartbeat(s.token, s.id, s.who, fix.first, fix.second, null, LocEngine.acc.value, liteBeat = true)
            }
            delay(interval)
        }
    }
}
