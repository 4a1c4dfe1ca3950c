// Stand-in for the PTT relay, which can't be had: an in-process WebSocket server speaking PttClient's relay protocol.
package stubs

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * The PTT relay. A unit connects to `<url>?token=<room token>&name=<its name>`; the token, issued by
 * the dispatch stand-in, names the unit's device (its peer id) and the channel room it may join,
 * and [check] admits it or the upgrade is refused with 403. A device connecting again replaces its
 * older socket.
 *
 * Each room has at most one talker: `press` is answered `granted` (and the room hears `speaker`)
 * or `denied`; `release` frees the floor. The talker's binary frames go to the others in the room.
 * `call` {peer} moves the caller and a unit of its room into a room of their own (`call` {peer,
 * with} to both); `hangup`, or either leaving, ends it (`end`) and returns both to their channels.
 * Every change of a room's membership sends each member `members` (the others in the room).
 */
class RelayStub(private val check: (String) -> Pair<String, String>?) {
    private val server = MockWebServer()
    private val lock = Any()
    private val peers = ArrayList<Peer>()
    private val talkers = HashMap<String, Peer>()
    private var calls = 0

    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
                val (device, room) = url.queryParameter("token")?.let(check)
                    ?: return MockResponse().setResponseCode(403).setBody("""{"detail":"bad room token"}""")
                return MockResponse().withWebSocketUpgrade(Peer(device, url.queryParameter("name") ?: device, room))
            }
        }
        server.start()
        return server.url("/ptt").toString().replaceFirst("http", "ws")
    }

    fun stop() = server.shutdown()

    private inner class Peer(val id: String, val name: String, val home: String) : WebSocketListener() {
        lateinit var ws: WebSocket
        var room = home

        fun send(type: String, fill: JSONObject.() -> Unit = {}) {
            ws.send(JSONObject().put("type", type).apply(fill).toString())
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) {
                ws = webSocket
                peers.filter { it.id == id }.forEach { it.ws.close(1000, "replaced"); leave(it) }
                peers += this
                members(room)
                speakerTo(this)
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = runCatching { JSONObject(text) }.getOrNull() ?: return
            synchronized(lock) { if (this in peers) handle(m) }
        }

        private fun handle(m: JSONObject) {
            when (m.optString("type")) {
                "press" -> if (talkers[room].let { it == null || it === this }) {
                    talkers[room] = this
                    send("granted")
                    inRoom(room).forEach { speakerTo(it) }
                } else send("denied")
                "release" -> free(this)
                "call" -> call(this, m.optString("peer"))
                "hangup" -> if (room != home) endCall(room)
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            synchronized(lock) {
                if (talkers[room] === this) inRoom(room).filter { it !== this }.forEach { it.ws.send(bytes) }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            synchronized(lock) { leave(this) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(lock) { leave(this) }
        }
    }

    private fun inRoom(room: String) = peers.filter { it.room == room }

    private fun members(room: String) {
        val all = inRoom(room)
        for (p in all) p.send("members") {
            put("members", JSONArray(all.filter { it !== p }.map { JSONObject().put("peer", it.id).put("name", it.name) }))
        }
    }

    private fun speakerTo(p: Peer) {
        val t = talkers[p.room]
        p.send("speaker") { put("peer", t?.id ?: JSONObject.NULL); put("name", t?.name ?: JSONObject.NULL) }
    }

    private fun free(p: Peer) {
        if (talkers[p.room] !== p) return
        talkers.remove(p.room)
        inRoom(p.room).forEach { speakerTo(it) }
    }

    private fun leave(p: Peer) {
        if (!peers.remove(p)) return
        if (talkers[p.room] === p) talkers.remove(p.room)
        inRoom(p.room).forEach { speakerTo(it) }
        if (p.room != p.home) endCall(p.room) else members(p.room)
    }

    private fun call(p: Peer, peer: String) {
        val q = peers.firstOrNull { it.id == peer && it !== p && it.room == p.room }
        if (q == null || p.room != p.home) { p.send("end"); return }
        val channel = p.room
        free(p); free(q)
        val room = "call:${++calls}"
        p.room = room; q.room = room
        members(channel)
        p.send("call") { put("peer", q.id); put("with", q.name) }
        q.send("call") { put("peer", p.id); put("with", p.name) }
        members(room)
        speakerTo(p); speakerTo(q)
    }

    private fun endCall(room: String) {
        talkers.remove(room)
        for (q in inRoom(room)) {
            q.room = q.home
            q.send("end")
            members(q.home)
            speakerTo(q)
        }
    }
}
