package il.lansafen.field

import android.util.Log
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Thin synchronous REST client for the dispatch server: bearer token auth,
 * JSON in and out.
 */
object Api {
    const val TAG = "Hamal360Field"
    /** The server base; the JVM property "hamal360.base" points it elsewhere (read once). */
    val BASE: String = System.getProperty("hamal360.base") ?: "https://dispatch.example/api"
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * One shared client, so all calls reuse its connection pool. The ping interval only matters
     * for HTTP/2 and web socket connections.
     */
    val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .build()

    /**
     * Send a crash's stack trace to the server. Best-effort, on its own
     * short-lived thread; any failure of the upload is ignored.
     */
    fun reportCrash(where: String, t: Throwable, deviceId: String?, versionCode: Int) {
        val sw = StringWriter()
        t.printStackTrace(PrintWriter(sw))
        // The trace is built on the calling thread before the upload thread starts, so the upload
        // only handles the finished string.
        val trace = sw.toString()
        // This is logged locally first, so the crash is recorded even if the upload never happens.
        Log.e(TAG, "crash at $where", t)
        Thread {
            runCatching {
                val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("device_id", deviceId ?: "")
                    .addFormDataPart("package", "il.lansafen.field")
                    .addFormDataPart("version_code", versionCode.toString())
                    .addFormDataPart("where", where)
                    .addFormDataPart("trace", trace)
                    .build()
                val req = Request.Builder().url("$BASE/public/app-crash").post(body).build()
                // This is sent without an Authorization header. The response is closed unread and
                // its status ignored.
                http.newCall(req).execute().close()
            }
        }.start()
    }

    private fun body(o: JSONObject): RequestBody = o.toString().toRequestBody(JSON)

    /**
     * Fetch the PTT room token for [room]. Null on any failure or when the
     * server returns a blank token.
     */
    fun roomToken(token: String, deviceId: String, room: String): String? {
        return try {
            val j = JSONObject().put("device_id", deviceId).put("room", room)
            val req = Request.Builder()
                .url("$BASE/ptt/room-token")
                .header("Authorization", "Bearer $token")
                .post(body(j)).build()
            // Any failure, ApiError included, is caught and turned into null.
            call(req).optString("token").takeIf { it.isNotBlank() }
        } catch (_: Exception) { null }
    }

    /**
     * Upload a JPEG photo to an event.
     * Returns the non-blank entries of the server's field_attachments list.
     */
    fun uploadAttachment(token: String, eventId: String, deviceId: String, jpeg: ByteArray): List<String> {
        val mp = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "field.jpg", jpeg.toRequestBody("image/jpeg".toMediaType()))
            .build()
        val req = Request.Builder()
            .url("$BASE/events/$eventId/attachments?device_id=$deviceId")
            .addHeader("Authorization", "Bearer $token")
            .post(mp).build()
        // A reply without field_attachments gives an empty list rather than an error.
        val arr = call(req).optJSONArray("field_attachments") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optString(it).takeIf { s -> s.isNotBlank() } }
    }

    /**
     * code holds the HTTP status, 0 for a transport failure, or a local marker set in login.
     */
    class ApiError(val code: Int, val detail: String) : Exception("$code $detail")

    private fun call(req: Request): JSONObject {
        return try {
            // use closes the response on every path, including the ApiError thrown inside.
            http.newCall(req).execute().use { r ->
                val text = r.body?.string().orEmpty()
                if (!r.isSuccessful) {
                    // Log the status and the start of the response body; request
                    // bodies are never logged.
                    Log.w(TAG, "${req.method} ${req.url.encodedPath} -> ${r.code} body=${text.take(160)}")
                    // The error body may not be JSON. The parse failure is swallowed and the
                    // message falls back to "HTTP <code>", e.g. "HTTP 502".
                    val detail = runCatching { JSONObject(text).optString("detail") }.getOrNull()
                    throw ApiError(r.code, if (detail.isNullOrBlank()) "HTTP ${r.code}" else detail)
                }
                // An empty success body, such as a 204's, becomes an empty object, so every opt*
                // read returns its default.
                if (text.isBlank()) JSONObject() else JSONObject(text)
            }
        } catch (e: IOException) {
            // Transport failures become ApiError with code 0, so callers see one exception type. A
            // success body that isn't valid JSON throws from the parse above and is not converted
            // here.
            Log.w(TAG, "${req.method} ${req.url.encodedPath} failed", e); throw ApiError(0, e.message ?: L.t(R.string.err_no_server))
        }
    }

    private fun get(path: String, token: String): JSONObject = call(
        Request.Builder().url("$BASE$path").header("Authorization", "Bearer $token").get().build()
    )

    data class Session(
        val token: String,
        val tenant: String,
        val username: String,
        val displayName: String,
        val seatId: String?,
        val fieldEnforced: Boolean,
    )

    /**
     * Log in. A blank [org] is not sent as tenant_id. A session that comes back
     * without a tenant_id is treated like not being a member of any org.
     */
    fun login(username: String, password: String, otp: String?, org: String): Session {
        // A whitespace-only org counts as blank and is not sent; any other org is sent trimmed.
        val j = JSONObject().put("username", username).put("password", password)
            .also { if (org.isNotBlank()) it.put("tenant_id", org.trim()) }
        // An OTP is sent only when it is non-blank.
        if (!otp.isNullOrBlank()) j.put("otp_code", otp)
        val r = call(Request.Builder().url("$BASE/auth/login").post(body(j)).build())
        // Neither 499 nor 500 here is a server status. The request succeeded, and these codes mark
        // a reply that asks for an OTP or lacks a token.
        if (r.optBoolean("requires_otp")) throw ApiError(499, "requires_otp")
        val token = r.optString("token").ifBlank { throw ApiError(500, "no token in response") }
        // Refuse a session without an org.
        val tenant = r.optString("tenant_id").takeIf { it.isNotBlank() && it != "null" }
            ?: throw ApiError(403, L.t(R.string.err_not_in_org))
        val username = r.optString("username", username)
        // Android's optString returns the text "null" for a JSON null, so that string is rejected
        // along with blanks, here and in the readers below.
        val displayName = r.optString("display_name").takeIf { it.isNotBlank() && it != "null" } ?: username
        val seat = r.optString("seat_device_id").takeIf { it.isNotBlank() && it != "null" }
        val field = r.optBoolean("field_enforced")
        // No bound seat while the field app is enforced: refuse the login.
        if (seat == null && field) throw ApiError(403, "no_field_seat")
        // The shared ServerSeat fields are written only after every refusal check has passed, so a
        // refused login leaves them as they were.
        ServerSeat.id = seat; ServerSeat.org = tenant; ServerSeat.name = displayName
        return Session(token, tenant, username, displayName, seat, field)
    }

    data class Tenant(
        val modules: Set<String>,
        val uiMode: String,
    ) {
        /** True when the org's UI mode is "venue" (case-insensitive). */
        val isVenue: Boolean get() = uiMode.equals("venue", ignoreCase = true)
    }

    /** Which modules the org has on, plus its UI mode. */
    fun tenant(token: String): Tenant {
        val r = get("/tenant/modules", token)
        val set = mutableSetOf<String>()
        // Union of the core and the enabled module lists.
        for (key in listOf("core", "enabled")) {
            val a = r.optJSONArray(key) ?: continue
            // This is a set, so a module listed under both core and enabled appears once.
            for (i in 0 until a.length()) set.add(a.getString(i))
        }
        // A missing ui_mode gives "", which makes isVenue false.
        return Tenant(set, r.optString("ui_mode"))
    }

    fun relayWs(token: String): String = get("/tenant/ptt-relay", token).optString("ws")

    /** Per-channel colour map from the server (slug/name → colour). */
    fun channelColors(token: String): Map<String, String> {
        val arr = get("/tenant/ptt-channels", token).optJSONArray("channels") ?: JSONArray()
        val out = HashMap<String, String>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // The id is used only when the slug key is absent.
            val slug = o.optString("slug", o.optString("id"))
            val col = o.optString("color")
            if (slug.isNotBlank() && col.isNotBlank() && col != "null") out[slug] = col
            // Also keyed by the channel name.
            val nm = o.optString("name")
            // Slugs and names share one map, so when a name equals another channel's slug the
            // later entry wins.
            if (nm.isNotBlank() && col.isNotBlank() && col != "null") out[nm] = col
        }
        return out
    }

    /**
     * Tenant polygon vertices as pairs of the first two numbers of each point,
     * in the order the server lists them. Empty when none is set.
     */
    fun tenantPolygon(token: String): List<Pair<Double, Double>> {
        val arr = get("/tenant/profile", token).optJSONArray("polygon") ?: return emptyList()
        val out = ArrayList<Pair<Double, Double>>(arr.length())
        for (i in 0 until arr.length()) {
            val ll = arr.optJSONArray(i) ?: continue
            // Entries with fewer than two values are skipped; a non-numeric value reads as NaN.
            if (ll.length() >= 2) out.add(ll.optDouble(0) to ll.optDouble(1))
        }
        return out
    }

    /** The org's default PTT channel slug, or null when none is set. */
    fun pttDefaultChannel(token: String): String? {
        val d = get("/tenant/ptt-channels", token).optString("default_channel")
        return if (d.isBlank() || d == "null") null else d
    }

    /**
     * For a shared channel, key is "host/slug", e.g. "t7/ops", which keeps it apart from a local
     * channel with the slug "ops".
     */
    data class Chan(val slug: String, val name: String, val host: String? = null) {
        /** Scope key: "host/slug" for a shared channel, the plain slug otherwise. */
        val key: String get() = if (host.isNullOrBlank()) slug else "$host/$slug"
        val foreign: Boolean get() = !host.isNullOrBlank()
    }

    /** The org's PTT channel roster. */
    fun pttChannels(token: String): List<Chan> {
        val arr = get("/tenant/ptt-channels", token).optJSONArray("channels") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // The name falls back to the slug, then to an empty string when both are missing.
            Chan(o.optString("slug", o.optString("id")), o.optString("name", o.optString("slug")),
                o.optString("shared_from_tenant_id").takeIf { it.isNotBlank() && it != "null" })
        }
    }

    /** The org's PTT channel roster plus its default slug, in one call. */
    fun pttChannelSet(token: String): ChanSet {
        // One request covers both the roster and the default; pttChannels plus pttDefaultChannel
        // would fetch the same path twice.
        val r = get("/tenant/ptt-channels", token)
        val arr = r.optJSONArray("channels") ?: JSONArray()
        val channels = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Chan(o.optString("slug", o.optString("id")), o.optString("name", o.optString("slug")),
                o.optString("shared_from_tenant_id").takeIf { it.isNotBlank() && it != "null" })
        }
        val def = r.optString("default_channel").takeIf { it.isNotBlank() && it != "null" }
        return ChanSet(channels, def)
    }

    data class ChanSet(val channels: List<Chan>, val default: String?)

    /** The channel a unit is on and when it was last seen. */
    data class DeviceState(
        val channel: String?,   // human name
        val slug: String?,      // channel slug
        val ts: Double,         // last-seen, epoch seconds
    )

    /** The current channel of every active unit, keyed by device id. */
    fun deviceStates(token: String): Map<String, DeviceState> {
        val arr = get("/devices/active", token).optJSONArray("devices") ?: JSONArray()
        val out = HashMap<String, DeviceState>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("device_id")
            if (id.isBlank()) continue
            // Channel name, falling back to "channel", then to "channel_slug".
            val name = o.optString("channel_name").ifBlank { o.optString("channel") }
                .ifBlank { o.optString("channel_slug") }
                .takeUnless { it.isBlank() || it == "null" }
            // Missing timestamps count as 0.
            val ts = maxOf(o.optDouble("ts", 0.0), o.optDouble("last_fix_ts", 0.0))
            // The slug is kept separately because name may hold a label taken from channel_name or
            // channel.
            val slug = o.optString("channel_slug").takeUnless { it.isBlank() || it == "null" }
            out[id] = DeviceState(name, slug, ts)
        }
        return out
    }

    /** Move a unit onto a channel, or off every channel when [slug] is null. */
    fun setDeviceChannel(token: String, tenant: String, deviceId: String, slug: String?) {
        // A null slug is sent as an explicit JSON null, so the key is always present in the body.
        val req = Request.Builder()
            .url("$BASE/admin/tenants/$tenant/devices/$deviceId/channel")
            .header("Authorization", "Bearer $token")
            .post(JSONObject().put("slug", slug ?: JSONObject.NULL).let { body(it) }).build()
        call(req)
    }

    /**
     * Per-device silent mode, keyed by `device_id`; null when the server
     * reports no value.
     */
    fun deviceSilent(token: String): Map<String, Int?> {
        val arr = get("/tenant/device-silent", token).optJSONArray("devices") ?: JSONArray()
        val out = HashMap<String, Int?>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // A later row with the same device_id replaces the earlier one.
            val id = o.optString("device_id"); if (id.isNotBlank()) {
                // optInt would turn a JSON null into 0, so check isNull first.
                out[id] = if (o.isNull("silent_mode")) null else o.optInt("silent_mode")
            }
        }
        return out
    }

    /** Set a device's silent mode; returns the value the server reports back. */
    fun setDeviceSilent(token: String, deviceId: String, mode: String): Int? {
        val req = Request.Builder()
            .url("$BASE/tenant/devices/$deviceId/silent")
            .header("Authorization", "Bearer $token")
            .post(JSONObject().put("mode", mode).let { body(it) }).build()
        val reply = call(req)
        // isNull covers both an absent key and a JSON null; otherwise optInt would report 0.
        return if (reply.isNull("silent_mode")) null else reply.optInt("silent_mode")
    }

    /** Venue event feed for the last [days] days. */
    fun venueEvents(token: String, days: Int = 2): JSONArray =
        get("/reports/hotel-events?days=$days", token).optJSONArray("events") ?: JSONArray()

    /** Set the notes of an event. */
    fun setEventNotes(token: String, eventId: String, notes: String) {
        val req = Request.Builder()
            .url("$BASE/tenant/events/$eventId/notes")
            .header("Authorization", "Bearer $token")
            .post(JSONObject().put("notes", notes).let { body(it) }).build()
        call(req)
    }

    /** Close an event. */
    fun closeEvent(token: String, eventId: String) {
        val req = Request.Builder()
            .url("$BASE/tenant/events/$eventId/close")
            .header("Authorization", "Bearer $token")
            .post(body(JSONObject())).build()
        call(req)
    }

    /** The active events. */
    fun openEvents(token: String): JSONArray =
        get("/events/active", token).optJSONArray("events") ?: JSONArray()

    /** The server's route between two points. Null on any failure, when the
     *  server reports no route or when it has no points.
     *
     *  [bearing], when given, is passed on to the server. */
    fun route(token: String, fromLat: Double, fromLng: Double, toLat: Double, toLng: Double,
              bearing: Float? = null): Route? = runCatching {
        val b = bearing?.let { "&bearing=$it" } ?: ""
        val j = get("/route?lat1=$fromLat&lng1=$fromLng&lat2=$toLat&lng2=$toLng$b", token)
        // runCatching is inline, so this return leaves route itself with null, not only the
        // lambda.
        if (!j.optBoolean("ok")) return null
        val arr = j.optJSONArray("points") ?: return null
        val pts = (0 until arr.length()).mapNotNull { i ->
            val a = arr.optJSONArray(i) ?: return@mapNotNull null
            a.optDouble(0) to a.optDouble(1)
        }
        if (pts.isEmpty()) null
        else Route(pts, j.optInt("distance_m"), j.optInt("duration_s"))
    }.getOrNull()

    /**
     * A position snapped by the server, with its offset in metres and the
     * road name when there is one.
     *
     * [snap] returns null on any failure or when the server reports no match;
     * [bearing] is optional and passed on to the server.
     */
    data class Snap(val lat: Double, val lng: Double, val offsetM: Double, val road: String?)

    fun snap(token: String, lat: Double, lng: Double, bearing: Float? = null): Snap? = runCatching {
        val b = bearing?.let { "&bearing=$it" } ?: ""
        val j = get("/snap?lat=$lat&lng=$lng$b", token)
        // The same non-local return as in route: a reply without ok set makes snap return null.
        if (!j.optBoolean("ok")) return null
        Snap(j.optDouble("lat"), j.optDouble("lng"), j.optDouble("offset_m"),
             j.optString("road").takeIf { it.isNotBlank() && it != "null" })
    }.getOrNull()

    // --- Guest hosting -------------------------------------------------------

    /**
     * Guest hosts, guest channels and visible units for this device, in one
     * round trip.
     */
    data class GuestChannel(val slug: String, val name: String, val hostId: String, val hostName: String)
    data class GuestHost(val id: String, val name: String)
    data class GuestContext(
        val hosts: List<GuestHost>,
        val channels: List<GuestChannel>,
        val units: List<FieldUnit>,
    )

    fun guestContext(token: String, deviceId: String, host: String? = null): GuestContext {
        // The host is URL-encoded, so a value containing spaces or "&" cannot split the query.
        val hostQ = if (host.isNullOrBlank()) ""
            else "&host=" + URLEncoder.encode(host, "UTF-8")
        val j = get("/tenant/guest-context?device_id=${URLEncoder.encode(deviceId, "UTF-8")}$hostQ", token)
        val hosts = (j.optJSONArray("hosts") ?: JSONArray()).let { a ->
            (0 until a.length()).mapNotNull { i ->
                a.optJSONObject(i)?.let { GuestHost(it.optString("tenant_id"), it.optString("name")) }
            }
        }
        val channels = (j.optJSONArray("channels") ?: JSONArray()).let { a ->
            (0 until a.length()).mapNotNull { i ->
                a.optJSONObject(i)?.let { o ->
                    GuestChannel(
                        o.optString("slug", o.optString("id")),
                        o.optString("name", o.optString("slug")),
                        o.optString("guest_host_id"),
                        o.optString("guest_host_name"),
                    )
                }
            }
        }
        // Units with a position; a unit seen in the last 90 s counts as fresh.
        val units = (j.optJSONArray("devices") ?: JSONArray()).let { a ->
            val now = System.currentTimeMillis() / 1000.0
            (0 until a.length()).mapNotNull { i ->
                val o = a.optJSONObject(i) ?: return@mapNotNull null
                // isNull is also true for an absent key, so a unit lacking either coordinate is
                // dropped.
                if (o.isNull("lat") || o.isNull("lng")) return@mapNotNull null
                // A missing ts reads as NaN, and NaN compares false, so such a unit is marked
                // offline. Example: with now = 1000.0, ts 915 is online and ts 905 is not.
                val ts = o.optDouble("ts")
                FieldUnit(
                    id = o.optString("device_id"),
                    name = o.optString("name").ifBlank { o.optString("device_id") },
                    lat = o.optDouble("lat"),
                    lng = o.optDouble("lng"),
                    battery = if (o.isNull("battery")) null else o.optInt("battery"),
                    ts = ts,
                    channel = o.optString("channel_name").takeUnless { it.isBlank() || it == "null" },
                    channelSlug = o.optString("channel_slug").takeUnless { it.isBlank() || it == "null" },
                    unitKind = o.optString("unit_kind").takeUnless { it.isBlank() || it == "null" },
                    civilian = o.optBoolean("civilian", false),
                    guestHost = o.optString("home_tenant_name").takeUnless { it.isBlank() || it == "null" },
                    online = ts >= now - 90,
                )
            }
        }
        return GuestContext(hosts, channels, units)
    }

    // --- Place search ----------------------------------------------------------

    /**
     * Geocode [q] to (lat, lng, address); the address falls back to [q] when
     * blank. Null on any failure or when the server finds nothing.
     */
    fun geocode(token: String, q: String): Triple<Double, Double, String>? = runCatching {
        val j = get("/geocode?q=" + URLEncoder.encode(q, "UTF-8"), token)
        // This returns from geocode directly; a missing or false ok means nothing was found.
        if (!j.optBoolean("ok")) return null
        Triple(j.optDouble("lat"), j.optDouble("lng"), j.optString("address").ifBlank { q })
    }.getOrNull()

    /**
     * Address suggestions for a partial query. Entries with a blank label are
     * skipped; the result is empty on any failure.
     */
    fun suggest(token: String, q: String): List<Suggest> = runCatching {
        val j = get("/geocode/suggest?q=" + URLEncoder.encode(q, "UTF-8"), token)
        // This is a non-local return: a reply without items gives an empty list straight away.
        val arr = j.optJSONArray("items") ?: return emptyList()
        (0 until arr.length()).mapNotNull {
            val o = arr.optJSONObject(it) ?: return@mapNotNull null
            val label = o.optString("label").takeIf { s -> s.isNotBlank() } ?: return@mapNotNull null
            Suggest(label, o.optString("address"), o.optDouble("lat"), o.optDouble("lng"),
                    o.optBoolean("in_sector"))
        }
    }.getOrDefault(emptyList())

    /** One geocoder suggestion; [inSector] is the server's in_sector flag. */
    data class Suggest(
        val label: String,
        val address: String,
        val lat: Double,
        val lng: Double,
        val inSector: Boolean,
    )

    /** The channel directive returned by a heartbeat. */
    data class ChanDirective(
        val slug: String?,
        val host: String?,   // tenant the channel is shared from, if any
        val seq: Int,        // -1 when the server sends none
        val locked: Boolean,
        val name: String?,
        val reason: String? = null,
    )

    /**
     * Send a heartbeat. Returns the server's channel directive, or null when
     * the call failed.
     */
    fun heartbeat(
        token: String,
        deviceId: String,
        name: String,
        lat: Double?,
        lng: Double?,
        battery: Int?,
        accuracyM: Float? = null,
        lite: Boolean = false,
        bearing: Float? = null,
        speedMps: Float? = null,
        deviceKind: String? = null,
        channel: String? = null,
        channelHost: String? = null,
    ): ChanDirective? {
        val b = JSONObject().put("device_id", deviceId).put("name", name)
        // Coordinates go out only as a pair; a lone lat or lng is left out.
        if (lat != null && lng != null) b.put("lat", lat).put("lng", lng)
        if (accuracyM != null) b.put("accuracy_m", accuracyM)
        if (bearing != null) b.put("bearing", bearing)
        if (speedMps != null) b.put("speed_mps", speedMps)
        if (deviceKind != null) b.put("device_kind", deviceKind)
        if (!channel.isNullOrBlank()) b.put("channel", channel)
        if (!channelHost.isNullOrBlank()) b.put("channel_host", channelHost)
        if (battery != null) b.put("battery", battery)
        // lite is sent only when true; otherwise the key is absent.
        if (lite) b.put("lite", true)
        // Any ApiError or parse failure is swallowed here, so an HTTP refusal and a lost network
        // both give null.
        return runCatching {
            val req = Request.Builder().url("$BASE/devices/heartbeat")
                .header("Authorization", "Bearer $token").post(body(b)).build()
            val j = call(req)
            // Log any refusal flag the server sets.
            for (k in listOf("unlicensed", "denied", "unassigned"))
                // Refusal flags are only logged; the directive is still built from the same reply.
                if (j.optBoolean(k)) Log.w(TAG, "heartbeat refused: $k")
            ChanDirective(
                slug = j.optString("force_channel").takeUnless { it.isBlank() || it == "null" },
                host = j.optString("shared_from_tenant_id").takeUnless { it.isBlank() || it == "null" },
                seq = j.optInt("force_channel_seq", -1),
                locked = j.optBoolean("channel_locked", false),
                name = j.optString("force_channel_name").takeUnless { it.isBlank() || it == "null" },
                reason = j.optString("force_channel_reason").takeUnless { it.isBlank() || it == "null" },
            )
        }.getOrNull()
    }

    /**
     * Send a diagnostic entry to the server. Best-effort: failures are ignored.
     */
    fun debugLog(token: String, deviceId: String, tag: String, data: JSONObject) {
        // This runs on the caller's thread, unlike reportCrash; every failure, ApiError included,
        // is dropped.
        runCatching {
            val req = Request.Builder().url("$BASE/tenant/debug-log")
                .header("Authorization", "Bearer $token")
                .post(body(JSONObject().put("device_id", deviceId).put("tag", tag).put("data", data))).build()
            call(req)
        }
    }

    /** Raise an SOS event. [lat]/[lng] are the location (null = no fix). */
    fun raiseSos(token: String, deviceId: String, name: String, lat: Double?, lng: Double?, message: String) {
        // A (0,0) position is treated as no location and left out.
        val b = JSONObject().put("kind", "sos").put("message", message)
            .put("device_id", deviceId).put("name", name)
        // Only an exact (0,0) pair is dropped; a single zero coordinate is still sent.
        if (lat != null && lng != null && !(lat == 0.0 && lng == 0.0)) {
            b.put("lat", lat); b.put("lng", lng)
        }
        val req = Request.Builder().url("$BASE/events").header("Authorization", "Bearer $token")
            .post(body(b)).build()
        call(req)
    }

    // --- Chat ------------------------------------------------------------------

    /** One chat message; [to] is the thread (0 = the whole org). */
    data class ChatMsg(val id: Int, val from: String, val to: Int, val text: String, val ts: Double, val priority: Int)
    data class ChatPage(val messages: List<ChatMsg>)

    /** Chat messages after [fromId]. */
    fun chat(token: String, fromId: Int): ChatPage {
        val arr = get("/chat?since=$fromId", token).optJSONArray("messages") ?: JSONArray()
        return ChatPage((0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // A missing ts reads as 0.0 and a missing priority as 1.
            ChatMsg(o.optInt("id"), o.optString("from"), o.optInt("to"), o.optString("text"),
                o.optDouble("ts", 0.0), o.optInt("priority", 1))
        })
    }

    /** Send a chat message to [thread]; returns its id; throws [ApiError] on failure. */
    fun chatSend(token: String, thread: Int, text: String, priority: Int): Int {
        val j = JSONObject().put("thread", thread).put("text", text).put("priority", priority)
        // A reply without id gives 0.
        return call(Request.Builder().url("$BASE/chat").header("Authorization", "Bearer $token").post(body(j)).build()).optInt("id")
    }

    /** A speaker photo reply: [status] 200 (with [bytes] and [etag]), 304, 404, or 0 on failure. */
    class Photo(val status: Int, val bytes: ByteArray?, val etag: String?)

    /** Fetch a unit's photo, revalidating with [etag] when given. */
    fun speakerPhoto(token: String, deviceId: String, etag: String?): Photo = try {
        val req = Request.Builder().url("$BASE/devices/${URLEncoder.encode(deviceId, "UTF-8")}/photo")
            .header("Authorization", "Bearer $token")
            .apply { if (etag != null) header("If-None-Match", etag) }.get().build()
        http.newCall(req).execute().use { r ->
            Photo(r.code, if (r.code == 200) r.body?.bytes() else null, r.header("ETag"))
        }
    } catch (e: IOException) { Photo(0, null, null) }
}

/** Compass point (one of 16) for a heading in degrees, in the current app language. */
fun headingText(deg: Float): String =
    listOf(L.t(R.string.c_n), L.t(R.string.c_nne), L.t(R.string.c_ne), L.t(R.string.c_ene),
        L.t(R.string.c_e), L.t(R.string.c_ese), L.t(R.string.c_se), L.t(R.string.c_sse),
        L.t(R.string.c_s), L.t(R.string.c_ssw), L.t(R.string.c_sw), L.t(R.string.c_wsw),
        L.t(R.string.c_w), L.t(R.string.c_wnw), L.t(R.string.c_nw), L.t(R.string.c_nnw))[
        (((deg % 360) + 360) % 360f + 11.25f).div(22.5f).toInt() % 16]
