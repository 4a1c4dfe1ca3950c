package il.lansafen.field

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import il.lansafen.field.car.CarLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** Location engine. Requests raw LocationManager updates at 1 Hz from the GPS and network providers. */
@SuppressLint("MissingPermission")
object LocEngine {
    val fix = MutableStateFlow<Pair<Double, Double>?>(null)
    val acc = MutableStateFlow<Float?>(null)
    val bearing = MutableStateFlow<Float?>(null)
    val speed = MutableStateFlow<Float?>(null)
    /** True once the live listener has delivered a location since start. */
    @Volatile private var liveStreamSeen = false
    private var listener: LocationListener? = null
    private var lm: LocationManager? = null
    private var scope: CoroutineScope? = null
    /** when (elapsed realtime ms) the last fix arrived; watchdog re-arms a dead stream. */
    private var lastFixAt = SystemClock.elapsedRealtime()
    /** when the last fix was accepted; noisier fixes are dropped within 15 s of it. */
    private var acceptedAt = 0L
    /** elapsed-realtime ms when GPS last saw motion (≥3 km/h). */
    private var gpsMovingAt = 0L
    /** When set, the one-shot cadence is 1 s instead of 2 s while moving or on power. */
    @Volatile var vehicle = false

    fun granted(ctx: Context) =
        ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** Starts location updates and the watchdog; no-op if already running or permission is missing. */
    @Synchronized fun start(ctx: Context) {
        if (scope != null || !granted(ctx)) return
        val mgr = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        lm = mgr
        val l = object : LocationListener {
            override fun onLocationChanged(loc: Location) {
                liveStreamSeen = true
                val now = SystemClock.elapsedRealtime()
                val a = if (loc.hasAccuracy()) loc.accuracy else Float.MAX_VALUE
                val stableAcc = a <= (acc.value ?: Float.MAX_VALUE)
                // Within 15 s of an accepted fix, drop anything noisier than the current accuracy.
                if (stableAcc || acceptedAt == 0L || now - acceptedAt > 15_000) {
                    acceptedAt = now; accept(loc, now)
                } else lastFixAt = now
            }
            @Suppress("DEPRECATION") override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
            override fun onProviderEnabled(p: String) {}
            override fun onProviderDisabled(p: String) {}
        }
        listener = l
        // Seed the position from the last known location; accuracy, bearing and speed stay unset.
        runCatching { mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: mgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) }
            .getOrNull()?.let { fix.value = it.latitude to it.longitude }
        arm(mgr, l, "initial")
        val s = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        scope = s
        // One watchdog coroutine drives both the one-shot pulse and the stream guard.
        s.launch { watchdog(ctx, mgr, l) }
    }

    @Synchronized fun stop() {
        scope?.cancel(); scope = null
        // Cancel any in-flight one-shot request before clearing listeners.
        runCatching { shotCancel?.cancel() }; shotCancel = null
        listener?.let { runCatching { lm?.removeUpdates(it) } }
        listener = null; lm = null
        liveStreamSeen = false
    }

    /** The one place a fix is applied — shared by the live stream and the one-shot pulse. */
    private fun accept(loc: Location, now: Long) {
        fix.value = loc.latitude to loc.longitude
        acc.value = if (loc.hasAccuracy()) loc.accuracy else null
        lastFixAt = now
        // Mirror the position to CarLink.
        CarLink.selfLat.value = loc.latitude; CarLink.selfLng.value = loc.longitude
        if (loc.hasBearing() && loc.hasSpeed() && loc.speed > 2.0f) bearing.value = loc.bearing
        speed.value = if (loc.hasSpeed()) loc.speed else null
        if (loc.hasSpeed() && loc.speed * 3.6f >= 3f) gpsMovingAt = now
        AdaptiveBeat.onFix(loc)
    }

    private fun arm(mgr: LocationManager, l: LocationListener, tag: String) {
        lastFixAt = SystemClock.elapsedRealtime()
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            runCatching {
                mgr.requestLocationUpdates(p, 1000, 0f, l, Looper.getMainLooper())
            }.onFailure { Log.w("LocEngine", "register failed $p/$tag: ${it.message}") }
        }
    }

    private var shotCancel: CancellationSignal? = null

    /** One-shot location request (API 30+), from GPS if enabled, else network; the result is
     *  applied like a live fix. No-op pre-API 30. */
    private fun oneShot(ctx: Context, mgr: LocationManager) {
        if (Build.VERSION.SDK_INT < 30) return
        val provider = if (runCatching { mgr.isProviderEnabled(LocationManager.GPS_PROVIDER) }
                .getOrDefault(false)) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
        runCatching { shotCancel?.cancel() }
        val cs = CancellationSignal().also { shotCancel = it }
        runCatching {
            mgr.getCurrentLocation(provider, cs, ctx.mainExecutor) { loc ->
                if (loc != null) accept(loc, SystemClock.elapsedRealtime())
            }
        }
    }

    /** Two jobs: (1) while the live stream has never delivered, pulses a one-shot fix at a cadence
     *  that depends on motion, power and vehicle mode; (2) when no fix has arrived for 8 s (60 s after
     *  five re-arms), the live stream is torn down and re-armed. */
    private suspend fun watchdog(ctx: Context, mgr: LocationManager, l: LocationListener) {
        var nextShot = 0L; var lastStreamCheck = 0L; var strikes = 0
        delay(500)
        while (true) {
            val now = SystemClock.elapsedRealtime()
            // Current speed of at least 3 km/h counts as motion.
            if ((speed.value ?: 0f) * 3.6f >= 3f) gpsMovingAt = now
            val movingRecently = now - gpsMovingAt < 120_000
            val interval = when {
                !movingRecently && !AdaptiveBeat.onPower -> 30_000L
                vehicle -> 1_000L
                else -> 2_000L
            }
            // One-shot pulses only while the live stream has never delivered, after two re-arms.
            val streamSilent = !liveStreamSeen
            if (streamSilent && strikes >= 2 && now - nextShot > interval) {
                oneShot(ctx, mgr); nextShot = now
            }
            if (now - lastStreamCheck >= 5_000) {
                val stale = now - lastFixAt
                val limit = if (strikes < 5) 8_000 else 60_000
                if (stale > limit) {
                    runCatching { mgr.removeUpdates(l) }
                    arm(mgr, l, "watchdog"); strikes++
                }
                lastStreamCheck = now
            }
            delay(500)
        }
    }
}
