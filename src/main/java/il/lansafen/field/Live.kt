/*
 * Keeps live lists of field units and open events for a dispatcher screen. A websocket feeds both
 * lists through message handlers, and applyStates folds polled device states into the known units.
 * start launches two coroutines: a watchdog that marks stale units offline every two seconds, and
 * a dialer that reopens the socket with a backoff that doubles up to thirty seconds. stop clears
 * the connect flag, cancels both coroutines and closes the socket. The units and events flows are
 * written both from socket callbacks and from coroutines on the default dispatcher.
 */
package il.lansafen.field

import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * token goes into the socket URL as a query parameter. When selfDeviceId is null, no
 * device_command matches this seat, and every guest_context_changed bumps guestEpoch.
 */
class Live(private val token: String, private val selfDeviceId: String? = null) {

    /**
     * Matches the exact id or the id followed by "~". For example, self "abc" matches "abc" and
     * "abc~2" but not "abcd". Always false when selfDeviceId is null.
     */
    private fun isOurSeat(id: String): Boolean {
        val self = selfDeviceId ?: return false
        return id == self || id.startsWith("$self~")
    }

    // Bumped on every guest_context_changed for this device (or for any device when selfDeviceId is null).
    val guestEpoch = MutableStateFlow(0)

    /**
     * Only a snapshot sorts this list by name. Heartbeats for new units are appended at the end.
     */
    val units = MutableStateFlow<List<FieldUnit>>(emptyList())
    /**
     * Events are raw JSON objects, identified by their "id" string.
     */
    val events = MutableStateFlow<List<JSONObject>>(emptyList())

    /**
     * Volatile because stop writes this flag while the dialer coroutine reads it.
     */
    @Volatile private var wantConnected = false
    val connected = MutableStateFlow(false)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var dialer: Job? = null
    private var watchdog: Job? = null
    private var ws: WebSocket? = null

    /**
     * Units whose ts, in epoch seconds, is older than now minus this many seconds count as
     * offline.
     */
    private val staleAfterSec = 30.0

    /** Fold polled device states into the known units: newer timestamp, channel and slug, and online flag. */
    fun applyStates(map: Map<String, Api.DeviceState>) {
        if (map.isEmpty()) return
        // Example: at now = 1000.0 s the cutoff is 970.0, so a unit with merged ts 969.5 becomes
        // offline.
        val cutoff = System.currentTimeMillis() / 1000.0 - staleAfterSec
        units.update { list -> list.map { u ->
            val s = map[u.id] ?: return@map u
            // Taking the max means an older poll never moves a unit's timestamp backward.
            val ts = maxOf(u.ts, s.ts)
            val channel = s.channel ?: u.channel
            val slug = s.slug ?: u.channelSlug
            val online = ts >= cutoff
            // The same unit object is kept when nothing changed.
            if (ts != u.ts || channel != u.channel || slug != u.channelSlug || u.online != online) {
                u.copy(ts = ts, channel = channel, channelSlug = slug, online = online)
            } else {
                u
            }
        } }
    }

    fun start() {
        watchdog = scope.launch {
            while (isActive) {
                delay(2_000)
                val cutoff = System.currentTimeMillis() / 1000.0 - staleAfterSec
                val cur = units.value
                // This cheap check skips the update when no unit is stale. The update lambda
                // re-tests each unit against the latest list.
                if (cur.any { it.online && it.ts < cutoff }) {
                    units.update { l -> l.map { if (it.online && it.ts < cutoff) it.copy(online = false) else it } }
                }
            }
        }
        // The flag is set before the dialer launches so the loop condition holds on the first
        // pass.
        wantConnected = true
        dialer = scope.launch {
            // Waits run 1, 2, 4, 8, 16, then 30 seconds and stay at 30. onOpened resets the wait
            // to 1 second, so a drop after a good connection retries quickly.
            var delayMs = 1000L
            while (isActive && wantConnected) {
                val closed = CompletableDeferred<Unit>()
                openSocket(closed) { delayMs = 1000L }
                // Suspends until onFailure or onClosed completes the deferred. Cancelling the
                // dialer in stop also ends this wait.
                closed.await()
                // After stop, the loop exits without another dial.
                if (!wantConnected) break
                connected.value = false
                delay(delayMs)
                delayMs = (delayMs * 2).coerceAtMost(30_000L)
            }
        }
    }

    private fun openSocket(closed: CompletableDeferred<Unit>, onOpened: () -> Unit) {
        val url = Api.BASE.replaceFirst("http", "ws") + "/ws/dispatcher?token=$token"
        ws = Api.http.newWebSocket(
            Request.Builder().url(url).build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    connected.value = true
                    onOpened()
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // One bad/unknown payload must never kill the socket — guard it.
                    val m = runCatching { JSONObject(text) }.getOrNull() ?: return
                    when (m.optString("type")) {
                        "hotel_event" -> {
                            val ev = m.optJSONObject("event") ?: return
                            // A hotel_event with action "closed" removes the event by id. Any
                            // other action inserts or replaces it.
                            if (m.optString("action") == "closed") {
                                val id = ev.optString("id")
                                events.value = events.value.filterNot { it.optString("id") == id }
                            } else {
                                upsertEvent(ev)
                            }
                        }
                        "device_command" -> {
                            val target = m.optString("target_device_id")
                            // The callback fires only for check_update with a non-blank target
                            // matching this seat. It runs on the thread that delivers socket
                            // messages.
                            if (m.optString("command") == "check_update" &&
                                target.isNotBlank() && isOurSeat(target)) {
                                onCheckUpdate?.invoke()
                            }
                        }
                        "device_heartbeat" -> mergeUnit(m)
                        "snapshot" -> {
                            // Snapshot units replace units with the same id. Units missing from
                            // the snapshot are kept but forced offline, then everything is sorted
                            // by name. The event list is replaced as a whole.
                            val fresh = parseUnits(m.optJSONArray("devices"))
                            val freshIds = fresh.map { it.id }.toSet()
                            val untouched = units.value.filter { it.id !in freshIds }
                                .map { if (it.online) it.copy(online = false) else it }
                            units.value = (fresh + untouched).sortedBy { it.name }
                            events.value = parseEvents(m.optJSONArray("events"))
                        }
                        "event_updated", "event_added" -> {
                            // Accepts the event either nested under "event" or as the message
                            // itself.
                            upsertEvent(m.optJSONObject("event") ?: m)
                        }
                        "event_closed" -> {
                            val ev = m.optJSONObject("event") ?: m
                            val id = ev.optString("id")
                            events.value = events.value.filterNot { it.optString("id") == id }
                        }
                        "guest_context_changed" -> {
                            val target = m.optString("device_id")
                            // Unlike isOurSeat, this uses exact equality, so a "abc~2" target does
                            // not bump the epoch for self "abc".
                            if (selfDeviceId == null || target == selfDeviceId) {
                                guestEpoch.value = guestEpoch.value + 1
                            }
                        }
                    }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    connected.value = false
                    Log.w("Hamal360Field", "live ws failed — will redial", t)
                    // If both failure and close fire for one socket, the second complete has no
                    // effect.
                    closed.complete(Unit)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    connected.value = false
                    Log.i("Hamal360Field", "live ws closed ($code) — will redial")
                    closed.complete(Unit)
                }
            },
        )
    }

    fun stop() {
        // The flag is cleared before cancelling so the dialer cannot start another dial.
        wantConnected = false
        dialer?.cancel()
        dialer = null
        watchdog?.cancel()
        watchdog = null
        // Exceptions from close are swallowed. Code 1000 is the websocket normal-closure code.
        runCatching { ws?.close(1000, "bye") }
        ws = null
        connected.value = false
    }

    private fun parseUnits(arr: JSONArray?): List<FieldUnit> {
        if (arr == null) return emptyList()
        val cutoff = System.currentTimeMillis() / 1000.0 - staleAfterSec
        val out = ArrayList<FieldUnit>(arr.length())
        for (i in 0 until arr.length()) {
            val d = arr.optJSONObject(i) ?: continue
            // A missing key also counts as null here, so devices without a full position are
            // skipped.
            if (d.isNull("lat") || d.isNull("lng")) continue
            // A missing ts gives NaN, which fails the cutoff comparison, so the unit starts
            // offline.
            val ts = d.optDouble("ts")
            out.add(
                FieldUnit(
                    id = d.optString("device_id"),
                    name = d.optString("name").ifBlank { d.optString("device_id") },
                    lat = d.optDouble("lat"),
                    lng = d.optDouble("lng"),
                    battery = if (d.isNull("battery")) null else d.optInt("battery"),
                    ts = ts,
                    channel = d.optString("channel_name").ifBlank { d.optString("channel") }
                        .ifBlank { d.optString("channel_slug") }
                        .takeIf { it.isNotBlank() && it != "null" },
                    channelSlug = d.optString("channel_slug").takeIf { it.isNotBlank() && it != "null" },
                    deviceKind = d.optString("device_kind").takeIf { it.isNotBlank() && it != "null" },
                    unitKind = d.optString("unit_kind").takeIf { it.isNotBlank() && it != "null" },
                    civilian = d.optBoolean("civilian", false),
                    bearing = if (d.isNull("bearing")) null else d.optDouble("bearing").toFloat(),
                    speedMps = if (d.isNull("speed_mps")) null else d.optDouble("speed_mps").toFloat(),
                    online = ts >= cutoff,
                )
            )
        }
        return out
    }

    /** Merge one phone's `device_heartbeat` into the live list. Fields missing from the
     *  payload fall back to the known unit; a payload without a position for an unknown
     *  unit is ignored, and a known fix is never replaced by nothing. */
    private fun mergeUnit(m: JSONObject) {
        // The heartbeat may nest the device under "device" or carry its fields at the top level.
        val d = m.optJSONObject("device") ?: m
        val did = d.optString("device_id")
        if (did.isBlank()) return
        val current = units.value
        val existing = current.firstOrNull { it.id == did }
        val hasPos = !d.isNull("lat") && !d.isNull("lng")
        // After this return, a missing position implies a known unit, so the existing!! reads
        // below cannot be reached with null.
        if (!hasPos && existing == null) return  // nothing usable yet — wait for a real fix
        val name = d.optString("name").ifBlank { existing?.name ?: did }
        val lat = if (hasPos) d.optDouble("lat") else existing!!.lat
        val lng = if (hasPos) d.optDouble("lng") else existing!!.lng
        val battery = if (d.isNull("battery")) existing?.battery else d.optInt("battery")
        // A missing ts falls back to the known unit's ts, else to the current time in seconds.
        val ts = d.optDouble("ts", existing?.ts ?: (System.currentTimeMillis() / 1000.0))
        val merged = FieldUnit(
            id = did,
            name = name,
            lat = lat,
            lng = lng,
            battery = battery,
            ts = ts,
            channel = d.optString("channel_name").ifBlank { d.optString("channel") }
                .ifBlank { d.optString("channel_slug") }
                .takeIf { it.isNotBlank() && it != "null" }
                ?: existing?.channel,
            channelSlug = d.optString("channel_slug")
                .takeIf { it.isNotBlank() && it != "null" } ?: existing?.channelSlug,
            deviceKind = d.optString("device_kind")
                .takeIf { it.isNotBlank() && it != "null" } ?: existing?.deviceKind,
            unitKind = d.optString("unit_kind")
                .takeIf { it.isNotBlank() && it != "null" } ?: existing?.unitKind,
            civilian = if (d.has("civilian")) d.optBoolean("civilian", false)
                else (existing?.civilian ?: false),
            bearing = if (d.isNull("bearing")) existing?.bearing
                else d.optDouble("bearing").toFloat(),
            speedMps = if (d.isNull("speed_mps")) existing?.speedMps else d.optDouble("speed_mps").toFloat(),
        )
        // Whether to replace or append is decided against the latest list inside update. The
        // fallback fields, though, came from the earlier read of units.value.
        units.update { latest -> if (latest.any { it.id == did }) {
            latest.map { if (it.id == did) merged else it }
        } else {
            latest + merged
        } }
    }

    private fun parseEvents(arr: JSONArray?): List<JSONObject> {
        if (arr == null) return emptyList()
        val out = ArrayList<JSONObject>()
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { out.add(it) }
        return out
    }

    /**
     * An upsert removes any event with the same id and appends the new one, so updated events move
     * to the end. A blank id is ignored.
     */
    private fun upsertEvent(e: JSONObject) {
        val id = e.optString("id")
        if (id.isBlank()) return
        events.value = events.value.filterNot { it.optString("id") == id } + e
    }

    // Invoked when a check_update device_command targets this seat.
    var onCheckUpdate: (() -> Unit)? = null
}
