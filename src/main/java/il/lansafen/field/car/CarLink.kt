package il.lansafen.field.car

import il.lansafen.field.Api
import il.lansafen.field.Live
import il.lansafen.field.PttClient
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The seam between the phone app and the car: holds the logged-in session,
 * the shared live poller and the PTT client that the car screens read from.
 */
object CarLink {
    @Volatile var live: Live? = null
    @Volatile var ptt: PttClient? = null
    @Volatile var token: String? = null
    @Volatile var tenant: String = ""
    @Volatile var channels: List<Pair<String, String>> = emptyList()
    // Own position as reported for the car.
    val selfLat = MutableStateFlow<Double?>(null)
    val selfLng = MutableStateFlow<Double?>(null)
    // Tenant operational sector polygon (lat to lng); loaded on attach when
    // empty, cleared with the session.
    @Volatile var sector: List<Pair<Double, Double>> = emptyList()

    /**
     * Stores the session fields and, only when no sector is held yet, starts a background fetch of
     * the tenant polygon. A non-empty sector is kept across attaches until clear().
     */
    fun attach(token: String, tenant: String, live: Live, ptt: PttClient?,
               channels: List<Pair<String, String>>) {
        this.token = token
        this.tenant = tenant
        this.live = live
        this.ptt = ptt
        this.channels = channels
        if (sector.isEmpty()) {
            // The result is stored only if the token is still the one it was fetched with, so a
            // fetch that finishes after clear() or a re-attach is dropped. A failure leaves the
            // sector empty, and the next attach retries.
            Thread { runCatching { Api.tenantPolygon(token).let { if (this.token == token) sector = it } } }.start()
        }
    }

    fun clear() {
        token = null; tenant = ""; live = null; ptt = null; channels = emptyList(); sector = emptyList()
    }
}
