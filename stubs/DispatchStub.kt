// Stand-in for the dispatch server, which can't be had: a small in-process server written from the app's own calls.
package stubs

import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.Calendar
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * The REST endpoints under `/api` that Api, Updater and SpeakerPhotos call, and the `/ws/dispatcher` feed that
 * Live reads. State comes from stubs/seed.json (orgs, accounts, devices, events, places, chat, photos); every
 * reply is computed from it, and every call but login, `/public/…` and `/files/…` needs a token from login.
 * The members from [moveDevice] on drive and read the state from tests.
 */
class DispatchStub(private val seedText: String = readSeed()) {
    private val server = MockWebServer()
    @Volatile var relayWs: String = ""
    private val sessions = HashMap<String, JSONObject>()          // token → account
    private val feedSockets = HashMap<WebSocket, String>()        // open feed → org
    private val rooms = HashMap<String, Pair<String, String>>()   // room token → (device, room)
    private val orgs = LinkedHashMap<String, JSONObject>()
    private val accounts = HashMap<String, JSONObject>()
    private val devices = LinkedHashMap<String, JSONObject>()
    private val events = LinkedHashMap<String, JSONObject>()
    private val places = ArrayList<JSONObject>()
    private val guests = HashMap<String, MutableMap<String, List<String>>>() // device → host org → its channels
    private val shared = ArrayList<Triple<String, String, String>>()          // (from org, slug, to org)
    private val directives = HashMap<String, JSONObject>()
    private val photos = HashMap<String, ByteArray>()
    private val files = HashMap<String, ByteArray>()
    private val chatLog = ArrayList<JSONObject>()
    private var offer: Triple<Int, ByteArray, String>? = null
    private val crashLog = ArrayList<Map<String, String>>()
    private val debugLog = ArrayList<JSONObject>()
    private val beats = ArrayList<JSONObject>()
    private val checks = ArrayList<String>()
    private var fetched = 0
    private var seq = 100

    init { reset() }

    /** Starts on a loopback port; the base URL ends in "/api". */
    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                try { synchronized(this@DispatchStub) { handle(request) } } catch (e: Exception) { err(500, e.toString()) }
        }
        server.start()
        return server.url("/api").toString()
    }

    fun stop() = server.shutdown()

    /** (deviceId, room) of a room token handed out by /ptt/room-token, else null. */
    @Synchronized fun roomGrant(roomToken: String): Pair<String, String>? = rooms[roomToken]

    /** Back to the seed (sessions, room tokens, open feeds and the received uploads stay). */
    @Synchronized fun reset() {
        val s = JSONObject(seedText); val now = now()
        listOf(orgs, accounts, devices, events, guests, directives, photos, files).forEach { it.clear() }
        places.clear(); shared.clear(); chatLog.clear(); offer = null
        for (o in objs(s.optJSONArray("orgs"))) {
            orgs[o.getString("id")] = o
            for (g in objs(o.optJSONArray("guests")))
                guests.getOrPut(g.getString("device_id")) { HashMap() }[o.getString("id")] = strs(g.optJSONArray("channels"))
        }
        for (a in objs(s.optJSONArray("accounts"))) accounts[a.getString("username")] = a
        for (d in objs(s.optJSONArray("devices"))) {
            val ts = if (d.has("lat")) now else 0.0
            if (!d.has("silent_mode")) d.put("silent_mode", JSONObject.NULL)
            devices[d.getString("device_id")] = d.put("ts", ts).put("last_fix_ts", ts)
                .put("channel_name", chanName(d.optString("org"), d.optString("channel_slug"), null))
        }
        val midnight = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0) }.timeInMillis / 1000.0
        for (e in objs(s.optJSONArray("events"))) {   // age_s under a day: opened today
            val age = e.optDouble("age_s", 0.0)
            newEvent(e.optString("org"), e.put("ts", if (age < 86400) maxOf(now - age, midnight) else now - age))
        }
        places.addAll(objs(s.optJSONArray("places")))
        for (c in objs(s.optJSONArray("chat"))) addChat(c.getString("org"), c.getString("from"),
            c.optInt("to"), c.getString("text"), c.optInt("priority", 1), now - c.optDouble("age_s", 0.0))
        s.optJSONObject("photos")?.let { p -> for (k in p.keys()) photos[k] = Base64.getDecoder().decode(p.getString(k)) }
    }

    // ---- driving the state from tests ----
    @Synchronized fun moveDevice(id: String, lat: Double, lng: Double) {
        val d = devices.getValue(id); val t = now()
        d.put("lat", lat).put("lng", lng).put("ts", t).put("last_fix_ts", t); beat(d)
    }
    @Synchronized fun addEvent(kind: String, title: String, lat: Double, lng: Double, address: String = "", org: String = "north"): String =
        newEvent(org, j("kind" to kind, "title" to title, "lat" to lat, "lng" to lng, "address" to address, "ts" to now())).getString("id")
    @Synchronized fun closeEvent(id: String) = close(events.getValue(id))
    @Synchronized fun command(deviceId: String, cmd: String) = push(devices[deviceId]?.optString("org") ?: "north",
        j("type" to "device_command", "command" to cmd, "target_device_id" to deviceId))
    @Synchronized fun forceChannel(deviceId: String, slug: String?, locked: Boolean = false, reason: String? = null, host: String? = null) {
        directives[deviceId] = j("force_channel" to slug, "force_channel_seq" to (directives[deviceId]?.optInt("force_channel_seq") ?: 0) + 1,
            "channel_locked" to locked, "force_channel_reason" to reason, "shared_from_tenant_id" to host,
            "force_channel_name" to slug?.let { chanName(devices[deviceId]?.optString("org") ?: "north", it, host) })
    }
    @Synchronized fun setSilent(deviceId: String, mode: Int?) { devices.getValue(deviceId).put("silent_mode", mode ?: JSONObject.NULL) }
    @Synchronized fun shareChannel(fromOrg: String, slug: String, toOrg: String, on: Boolean = true) {
        shared.remove(Triple(fromOrg, slug, toOrg)); if (on) shared.add(Triple(fromOrg, slug, toOrg))
    }
    @Synchronized fun setGuest(deviceId: String, hostOrg: String, channels: List<String>?) {
        val g = guests.getOrPut(deviceId) { HashMap() }
        if (channels == null) g.remove(hostOrg) else g[hostOrg] = channels
        val m = j("type" to "guest_context_changed", "device_id" to deviceId)
        push(hostOrg, m); devices[deviceId]?.optString("org")?.takeIf { it != hostOrg }?.let { push(it, m) }
    }
    /** Offers the build to devices below [versionCode]; 0 withdraws it. A given [sha256] is sent as is. */
    @Synchronized fun offerUpdate(versionCode: Int, bytes: ByteArray, sha256: String? = null) {
        offer = if (versionCode <= 0) null else Triple(versionCode, bytes, sha256 ?: hex("SHA-256", bytes))
    }
    @Synchronized fun setPhoto(deviceId: String, bytes: ByteArray?) { if (bytes == null) photos.remove(deviceId) else photos[deviceId] = bytes }

    val crashes: List<Map<String, String>> get() = synchronized(this) { crashLog.toList() }
    val debugLogs: List<JSONObject> get() = synchronized(this) { debugLog.map(::copy) }
    val heartbeats: List<JSONObject> get() = synchronized(this) { beats.map(::copy) }
    val sos: List<JSONObject> get() = synchronized(this) { events.values.filter { it.optString("kind") == "sos" }.map(::copy) }
    val chat: List<JSONObject> get() = synchronized(this) { chatLog.map(::copy) }
    val updateChecks: List<String> get() = synchronized(this) { checks.toList() }
    val downloads: Int get() = synchronized(this) { fetched }
    val feeds: Int get() = synchronized(this) { feedSockets.size }
    @Synchronized fun event(id: String): JSONObject? = events[id]?.let(::copy)
    @Synchronized fun device(id: String): JSONObject? = devices[id]?.let(::copy)

    // ---- the server ----
    private fun handle(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val p = url.encodedPath.removePrefix("/api")
        val seg = p.trim('/').split('/')
        val post = r.method == "POST"
        val q = { k: String -> url.queryParameter(k) }
        val raw = r.body.readByteArray()
        val b = runCatching { JSONObject(String(raw)) }.getOrElse { JSONObject() }
        when {
            p == "/auth/login" && post -> return login(b)
            p == "/public/app-crash" && post -> { crashLog.add(form(r, raw).mapValues { String(it.value) }); return ok() }
            p == "/public/update-manifest" -> return manifest(url)
            seg.size == 3 && p.startsWith("/public/updates/") -> {
                val o = offer?.takeIf { seg[2] == "${it.first}.apk" } ?: return err(404, "no such build")
                fetched++; return bytes(o.second, "application/vnd.android.package-archive")
            }
            seg.size == 2 && seg[0] == "files" -> return files[seg[1]]?.let { bytes(it, "image/jpeg") } ?: err(404, "no such file")
        }
        val tok = r.getHeader("Authorization")?.removePrefix("Bearer ")?.trim() ?: q("token")
        val acc = tok?.let { sessions[it] } ?: return err(401, "not signed in")
        val org = acc.optString("org").takeIf { it in orgs } ?: return err(403, "not in an org")
        val o = orgs.getValue(org)
        return when {
            p == "/ws/dispatcher" -> feed(org)
            p == "/tenant/modules" -> o.getJSONObject("modules").let { ok(j("core" to it.opt("core"), "enabled" to it.opt("enabled"), "ui_mode" to o.opt("ui_mode"))) }
            p == "/tenant/profile" -> ok(j("tenant_id" to org, "name" to o.opt("name"), "ui_mode" to o.opt("ui_mode"), "polygon" to (o.opt("polygon") ?: JSONArray())))
            p == "/tenant/ptt-relay" -> ok(j("ws" to relayWs))
            p == "/tenant/ptt-channels" -> ok(j("channels" to JSONArray(channelsOf(org)), "default_channel" to o.optString("default_channel").ifBlank { null }))
            p == "/tenant/device-silent" -> ok(j("devices" to JSONArray(devicesOf(org).map { j("device_id" to it.opt("device_id"), "silent_mode" to it.opt("silent_mode")) })))
            p == "/tenant/buildings" -> ok(j("buildings" to JSONArray(orgs.values.flatMap { h ->
                objs(h.optJSONArray("buildings")).map { copy(it).put("org", h.optString("name")).put("own", h === o) } })))
            p == "/devices/active" -> ok(j("devices" to JSONArray(devicesOf(org).map(::copy))))
            p == "/devices/heartbeat" && post -> heartbeat(org, b)
            seg.size == 3 && seg[0] == "devices" && seg[2] == "photo" -> photo(seg[1], r.getHeader("If-None-Match"))
            seg.size == 6 && seg[0] == "admin" && seg[5] == "channel" && post -> {   // admin/tenants/<org>/devices/<id>/channel
                val d = devices[seg[4]]?.takeIf { seg[2] == org && it.optString("org") == org } ?: return err(404, "no such device")
                val slug = if (b.isNull("slug")) null else b.getString("slug")
                if (slug != null && channelsOf(org).none { it.optString("slug") == slug }) return err(404, "no such channel")
                forceChannel(seg[4], slug, reason = "dispatcher")
                d.put("channel_slug", slug ?: JSONObject.NULL).put("channel_name", slug?.let { chanName(org, it, null) } ?: JSONObject.NULL)
                beat(d); ok()
            }
            seg.size == 4 && seg[1] == "devices" && seg[3] == "silent" && post -> {   // tenant/devices/<id>/silent
                val d = devices[seg[2]]?.takeIf { it.optString("org") == org } ?: return err(404, "no such device")
                val m = b.optString("mode")
                val v: Any = when (m) { "auto" -> JSONObject.NULL; "off", "silent" -> 1; "on", "loud" -> 0; else -> m.toIntOrNull() ?: return err(400, "bad mode") }
                d.put("silent_mode", v); ok(j("device_id" to seg[2], "silent_mode" to v))
            }
            p == "/reports/hotel-events" -> { val since = now() - (q("days")?.toDoubleOrNull() ?: 2.0) * 86400
                ok(j("events" to JSONArray(eventsOf(org).filter { it.optDouble("ts") >= since }.sortedBy { -it.optDouble("ts") }.map(::copy)))) }
            p == "/events/active" -> ok(j("events" to JSONArray(eventsOf(org).filter { !it.optBoolean("closed") }.map(::copy))))
            p == "/events" && post -> { val e = j("title" to if (b.optString("kind") == "sos") "SOS" else b.optString("kind"), "ts" to now())
                for (k in b.keys()) e.put(k, b.get(k)); ok(copy(newEvent(org, e))) }
            seg.size == 4 && seg[1] == "events" && post -> {   // tenant/events/<id>/notes | close
                val e = events[seg[2]]?.takeIf { it.optString("org") == org } ?: return err(404, "no such event")
                when (seg[3]) {
                    "notes" -> { e.put("notes", b.optString("notes")).put("updated_ts", now()); push(org, j("type" to "event_updated", "event" to copy(e))) }
                    "close" -> close(e)
                    else -> return err(404, "no such endpoint")
                }
                ok(j("ok" to true, "event" to copy(e)))
            }
            seg.size == 3 && seg[0] == "events" && seg[2] == "attachments" && post -> {
                val e = events[seg[1]]?.takeIf { it.optString("org") == org } ?: return err(404, "no such event")
                val jpg = form(r, raw)["file"]?.takeIf { it.isNotEmpty() } ?: return err(400, "no file")
                val name = UUID.randomUUID().toString() + ".jpg"; files[name] = jpg
                e.getJSONArray("field_attachments").put("/api/files/$name")
                push(org, j("type" to "event_updated", "event" to copy(e)))
                ok(j("field_attachments" to e.getJSONArray("field_attachments")))
            }
            p == "/route" -> route(url)
            p == "/snap" -> {   // the point itself, named after the nearest place within 150 m
                val lat = q("lat")?.toDoubleOrNull(); val lng = q("lng")?.toDoubleOrNull()
                if (lat == null || lng == null || !valid(lat, lng)) return ok(j("ok" to false))
                val near = places.map { it to dist(lat, lng, it.optDouble("lat"), it.optDouble("lng")) }.minByOrNull { it.second }?.takeIf { it.second <= 150 }
                ok(j("ok" to true, "lat" to lat, "lng" to lng, "offset_m" to 0.0, "road" to near?.first?.optString("name")?.replace(Regex("\\s*\\d+$"), "")))
            }
            p == "/geocode" -> { val s = q("q").orEmpty().trim()
                val hit = places.firstOrNull { it.optString("name").equals(s, true) } ?: match(s).firstOrNull()
                ok(hit?.let { j("ok" to true, "lat" to it.opt("lat"), "lng" to it.opt("lng"), "address" to it.opt("name")) } ?: j("ok" to false)) }
            p == "/geocode/suggest" -> ok(j("items" to JSONArray(match(q("q").orEmpty().trim()).map {
                j("label" to it.opt("name"), "address" to it.opt("name"), "lat" to it.opt("lat"), "lng" to it.opt("lng"),
                    "in_sector" to inside(it.optDouble("lat"), it.optDouble("lng"), o.optJSONArray("polygon"))) })))
            p == "/tenant/guest-context" -> guestContext(q("device_id").orEmpty(), q("host"))
            p == "/tenant/debug-log" && post -> { debugLog.add(b); ok() }
            p == "/ptt/room-token" && post -> {
                val dev = b.optString("device_id"); val room = b.optString("room")
                if (dev.isBlank() || room.isBlank()) return err(400, "device_id and room needed")
                val t = "room-" + UUID.randomUUID(); rooms[t] = dev to room
                ok(j("token" to t, "room" to room, "ws" to relayWs))
            }
            p == "/chat" && post -> { val text = b.optString("text").trim()
                if (text.isBlank()) err(400, "empty message")
                else ok(copy(addChat(org, acc.optString("display_name").ifBlank { acc.optString("username") }, b.optInt("thread"), text, b.optInt("priority", 1), now()))) }
            p == "/chat" -> { val since = q("since")?.toIntOrNull() ?: 0
                ok(j("messages" to JSONArray(chatLog.filter { it.optString("org") == org && it.optInt("id") > since }.map { copy(it).apply { remove("org") } }))) }
            else -> err(404, "no such endpoint: ${r.method} $p")
        }
    }

    private fun login(b: JSONObject): MockResponse {
        val a = accounts[b.optString("username")]?.takeIf { it.optString("password") == b.optString("password") }
            ?: return err(401, "bad username or password")
        val otp = a.optString("otp")
        if (otp.isNotBlank() && b.optString("otp_code").isBlank()) return ok(j("requires_otp" to true))
        if (otp.isNotBlank() && b.optString("otp_code") != otp) return err(401, "bad one-time code")
        val org = a.optString("org").ifBlank { null }
        val want = b.optString("tenant_id")
        if (want.isNotBlank() && want != org) return err(403, "not a member of $want")
        val t = "tok-" + UUID.randomUUID(); sessions[t] = a
        return ok(j("token" to t, "tenant_id" to org, "username" to a.optString("username"), "display_name" to a.optString("display_name").ifBlank { null },
            "seat_device_id" to a.optString("seat").ifBlank { null }, "field_enforced" to a.optBoolean("field_enforced")))
    }

    private fun heartbeat(org: String, b: JSONObject): MockResponse {
        val id = b.optString("device_id").ifBlank { return err(400, "no device_id") }
        val d = devices.getOrPut(id) { j("device_id" to id, "org" to org, "silent_mode" to null) }
        if (d.optString("org") != org) return err(403, "device of another org")
        val t = now()
        for (k in listOf("name", "lat", "lng", "battery", "accuracy_m", "bearing", "speed_mps", "device_kind")) if (b.has(k)) d.put(k, b.get(k))
        if (b.has("lat")) d.put("last_fix_ts", t)
        if (b.has("channel")) { val host = b.optString("channel_host").ifBlank { null }
            d.put("channel_slug", b.getString("channel")).put("channel_host", host ?: JSONObject.NULL).put("channel_name", chanName(org, b.getString("channel"), host)) }
        d.put("ts", t); beats.add(copy(b)); beat(d)
        return ok((directives[id]?.let(::copy) ?: JSONObject()).put("ok", true))
    }

    private fun photo(id: String, etag: String?): MockResponse {
        val data = photos[id] ?: return err(404, "no photo")
        val tag = "\"" + hex("SHA-1", data) + "\""
        return if (etag == tag) MockResponse().setResponseCode(304).setHeader("ETag", tag) else bytes(data, "image/png").setHeader("ETag", tag)
    }

    private fun manifest(url: HttpUrl): MockResponse {
        checks.add(url.encodedQuery.orEmpty())
        val o = offer?.takeIf { it.first > (url.queryParameter("current_code")?.toIntOrNull() ?: 0) } ?: return ok(j("available" to false))
        return ok(j("available" to true, "version_code" to o.first, "version_name" to "${o.first}", "apk_url" to "/api/public/updates/${o.first}.apk",
            "sha256" to o.third, "size" to o.second.size))
    }

    /** A straight line in 10 legs at 40 km/h; no route beyond 100 km or for a bad point. */
    private fun route(url: HttpUrl): MockResponse {
        val v = listOf("lat1", "lng1", "lat2", "lng2").map { url.queryParameter(it)?.toDoubleOrNull() ?: return ok(j("ok" to false)) }
        val (a1, o1, a2, o2) = v
        val m = dist(a1, o1, a2, o2)
        if (!valid(a1, o1) || !valid(a2, o2) || m > 100_000) return ok(j("ok" to false))
        val pts = JSONArray((0..10).map { i -> JSONArray().put(a1 + (a2 - a1) * i / 10).put(o1 + (o2 - o1) * i / 10) })
        return ok(j("ok" to true, "points" to pts, "distance_m" to m.toInt(), "duration_s" to (m / 11.1).toInt()))
    }

    /** The orgs that host [id] as a guest, their guest channels, and their units plus their other guests. */
    private fun guestContext(id: String, host: String?): MockResponse {
        val hosts = guests[id].orEmpty().filterKeys { host.isNullOrBlank() || it == host }
        return ok(j("hosts" to JSONArray(hosts.keys.map { j("tenant_id" to it, "name" to orgs[it]?.opt("name")) }),
            "channels" to JSONArray(hosts.flatMap { (h, chans) -> chans.map {
                j("slug" to it, "name" to chanName(h, it, null), "guest_host_id" to h, "guest_host_name" to orgs[h]?.opt("name")) } }),
            "devices" to JSONArray(hosts.keys.flatMap { h -> devicesOf(h).map(::copy) +
                guests.filter { (g, m) -> g != id && h in m }.keys.mapNotNull { devices[it] }
                    .map { copy(it).put("home_tenant_name", orgs[it.optString("org")]?.opt("name")) } })))
    }

    private fun feed(org: String) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@DispatchStub) {
            feedSockets[webSocket] = org
            webSocket.send(j("type" to "snapshot", "devices" to JSONArray(devicesOf(org).map(::copy)),
                "events" to JSONArray(eventsOf(org).filter { !it.optBoolean("closed") }.map(::copy))).toString()); Unit
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); drop(webSocket) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)
    })

    // ---- state helpers ----
    private fun drop(ws: WebSocket) = synchronized(this) { feedSockets.remove(ws); Unit }
    private fun push(org: String, m: JSONObject) { val s = m.toString(); feedSockets.filterValues { it == org }.keys.forEach { it.send(s) } }
    private fun beat(d: JSONObject) = push(d.optString("org"), j("type" to "device_heartbeat", "device" to copy(d)))
    private fun devicesOf(org: String) = devices.values.filter { it.optString("org") == org }
    private fun eventsOf(org: String) = events.values.filter { it.optString("org") == org }
    private fun channelsOf(org: String): List<JSONObject> = objs(orgs[org]?.optJSONArray("channels")).map(::copy) +
        shared.filter { it.third == org }.mapNotNull { (from, slug) ->
            objs(orgs[from]?.optJSONArray("channels")).firstOrNull { it.optString("slug") == slug }?.let { copy(it).put("shared_from_tenant_id", from) } }
    private fun chanName(org: String, slug: String, host: String?): Any = if (slug.isBlank() || slug == "null") JSONObject.NULL else
        objs(orgs[host ?: org]?.optJSONArray("channels")).firstOrNull { it.optString("slug") == slug }?.optString("name") ?: slug
    private fun newEvent(org: String, e: JSONObject): JSONObject {
        val id = e.optString("id").ifBlank { (if (e.optString("kind") == "sos") "sos-" else "ev-") + ++seq }
        val addr = e.optString("address")
        e.put("id", id).put("org", org).put("status", "open").put("closed", false).put("created_at", e.optDouble("ts")).put("location", addr).put("addr", addr)
        if (!e.has("notes")) e.put("notes", ""); if (!e.has("field_attachments")) e.put("field_attachments", JSONArray())
        events[id] = e; push(org, j("type" to "event_added", "event" to copy(e))); return e
    }
    private fun close(e: JSONObject) {
        e.put("status", "closed").put("closed", true).put("closed_ts", now())
        push(e.optString("org"), j("type" to "event_closed", "event" to copy(e)))
    }
    private fun addChat(org: String, from: String, to: Int, text: String, prio: Int, ts: Double): JSONObject =   // ids count per org
        j("id" to chatLog.count { it.optString("org") == org } + 1, "from" to from, "to" to to, "text" to text, "ts" to ts, "priority" to prio, "org" to org)
            .also { chatLog.add(it) }
    private fun match(q: String) = if (q.isBlank()) emptyList() else places.filter { it.optString("name").contains(q, true) }

    companion object {
        /** The seed: -Dhamal360.seed, else stubs/seed.json from the working directory, else seed.json on the classpath. */
        fun readSeed(): String = listOfNotNull(System.getProperty("hamal360.seed"), "stubs/seed.json", "../stubs/seed.json")
            .map(::File).firstOrNull { it.isFile }?.readText()
            ?: (DispatchStub::class.java.getResource("/seed.json") ?: DispatchStub::class.java.getResource("/stubs/seed.json"))?.readText()
            ?: error("stubs/seed.json not found")
    }
}

private fun now() = System.currentTimeMillis() / 1000.0
private fun j(vararg kv: Pair<String, Any?>) = JSONObject().apply { for ((k, v) in kv) put(k, v ?: JSONObject.NULL) }
private fun ok(o: JSONObject = j("ok" to true)) = MockResponse().setHeader("Content-Type", "application/json").setBody(o.toString())
private fun err(code: Int, detail: String) = ok(j("detail" to detail)).setResponseCode(code)
private fun bytes(b: ByteArray, type: String) = MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(b))
private fun copy(o: JSONObject) = JSONObject(o.toString())
private fun objs(a: JSONArray?) = (0 until (a?.length() ?: 0)).mapNotNull { a!!.optJSONObject(it) }
private fun strs(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getString(it) }
private fun hex(alg: String, b: ByteArray) = MessageDigest.getInstance(alg).digest(b).joinToString("") { "%02x".format(it) }
private fun valid(lat: Double, lng: Double) = lat in -90.0..90.0 && lng in -180.0..180.0
private fun dist(a1: Double, o1: Double, a2: Double, o2: Double): Double {
    val r = Math.PI / 180; val h = sin((a2 - a1) * r / 2).pow(2) + cos(a1 * r) * cos(a2 * r) * sin((o2 - o1) * r / 2).pow(2)
    return 2 * 6371000 * asin(sqrt(h))
}
/** Ray casting over the (lat, lng) vertices of [poly]; false without a polygon. */
private fun inside(lat: Double, lng: Double, poly: JSONArray?): Boolean {
    val v = (0 until (poly?.length() ?: 0)).map { poly!!.getJSONArray(it).let { p -> p.getDouble(0) to p.getDouble(1) } }
    var inside = false; var k = v.size - 1
    for (i in v.indices) { val (ai, oi) = v[i]; val (ak, ck) = v[k]
        if ((oi > lng) != (ck > lng) && lat < (ak - ai) * (lng - oi) / (ck - oi) + ai) inside = !inside; k = i }
    return inside
}

/** Multipart form fields of a request body: name → bytes. */
private fun form(r: RecordedRequest, raw: ByteArray): Map<String, ByteArray> {
    val boundary = r.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: return emptyMap()
    val out = HashMap<String, ByteArray>(); val reader = MultipartReader(Buffer().write(raw), boundary)
    while (true) { val part = reader.nextPart() ?: break
        val name = Regex("\\bname=\"([^\"]*)\"").find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1)
        val bytes = part.body.readByteArray(); if (name != null) out[name] = bytes }
    return out
}
