/*
 * Takes location updates and decides whether each fix replaces the stored own position. Accepted
 * fixes go to the Compose states, the CarLink self coordinates and VehicleDiag. acceptedAt and
 * myAcc hold the time and accuracy of the last accepted fix and drive that decision, while
 * liveStreamSeen and lastFixAt are updated on every callback. The status and provider callbacks do
 * nothing.
 */
package il.lansafen.field

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import il.lansafen.field.car.CarLink
import java.util.concurrent.atomic.AtomicReference

/**
 * Location listener feeding the operational screen's own-position state.
 */
class MainActivityOperationalListenerClosure7x1 internal constructor(
    private val liveStreamSeen: AtomicReference<Boolean?>,
    private val acceptedAt: AtomicReference<Long?>,
    private val token: String,
    private val selfId: String,
    private val myAcc: MutableState<Float?>,
    private val lastFixAt: MutableState<Long>,
    private val myFix: MutableState<Pair<Double, Double>?>,
    private val myBearing: MutableState<Float?>,
    private val mySpeed: MutableState<Float?>,
) : LocationListener {
    override fun onLocationChanged(loc: Location) {
        liveStreamSeen.set(true)
        val now = SystemClock.elapsedRealtime()
        // A fix without accuracy counts as the worst possible, so it is dropped inside the window
        // whenever a stored accuracy exists.
        val acc = if (loc.hasAccuracy()) loc.accuracy else Float.MAX_VALUE
        val currentAcc = myAcc.value ?: Float.MAX_VALUE
        // a less accurate fix within 15s of the last accepted one is dropped,
        // but still marks the provider as alive for the watchdog
        if (acc > currentAcc && acceptedAt.get() != 0L && now - (acceptedAt.get() ?: 0L) <= 15_000L) {
            lastFixAt.value = now
            return
        }
        // The 15s window runs from the last accepted fix. Example: a 5m fix is accepted at 0s, a
        // 20m fix at 10s is dropped, and a 20m fix at 16s is accepted.
        acceptedAt.set(now)
        myFix.value = loc.latitude to loc.longitude
        // Null maps back to MAX_VALUE on the next call, so no following fix can count as worse.
        myAcc.value = if (loc.hasAccuracy()) loc.accuracy else null
        lastFixAt.value = now
        CarLink.selfLat.value = loc.latitude
        CarLink.selfLng.value = loc.longitude
        VehicleDiag.fix(token, selfId, loc)
        // bearing only while actually moving
        if (loc.hasBearing() && loc.hasSpeed() && loc.speed > 2f) {
            myBearing.value = loc.bearing
        }
        // Unlike bearing, speed is reset to null when the fix has none.
        mySpeed.value = if (loc.hasSpeed()) loc.speed else null
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}
}
