package il.lansafen.field

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Log
import java.net.URLEncoder
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

// Send buffer size (bytes) for PTT sockets.
internal const val PTT_TX_SNDBUF = 4096

/**
 * Push-to-talk radio over the relay: one WebSocket to the relay room of the current channel.
 *
 * A channel's room is "<org>/<slug>" (the own org, or the host org of a shared channel); the
 * client takes a room token for it ([Api.roomToken]) and opens `ws?token=…&name=…`.
 * Text frames are small JSON objects keyed by "type":
 *  - to the relay: `press`, `release` (the floor), `call` {peer} (a direct call), `hangup`;
 *  - from the relay: `members` {members:[{peer, name}]} (the others in the room), `speaker`
 *    {peer, name} (null when nobody is on air), `granted`, `denied`, `call` {peer, with} (a direct
 *    call began in a room of its own), `end` (the call is over, back on the channel).
 * Binary frames are the audio: 16 kHz mono 16-bit PCM, 20 ms a frame; sent while the floor is
 * held, played as they come from the room's talker.
 */
class PttClient(
    private val ws: String,
    private val tenant: String,
    private val who: String,
    val seatId: String,
    val token: String,
    private val audio: AudioManager?,
    private val vehicle: Boolean,
) {
    /**
     * DENIED still allows a new press; ERROR waits for the redial to bring the state back to
     * READY.
     */
    enum class State { IDLE, CONNECTING, READY, TALKING, DENIED, ERROR }

    /** Another unit in the room: its name and its relay peer id (its seat id). */
    data class Member(val name: String, val peerId: String)

    val state = MutableStateFlow(State.IDLE)
    // Current channel slug ("" when none) and the host org of a shared channel.
    val channel = MutableStateFlow("")
    val channelHost = MutableStateFlow<String?>(null)
    // True while another unit holds the floor.
    val locked = MutableStateFlow(false)
    // Playback volume, 0..1.
    val volume = MutableStateFlow(1f)
    // Name of the unit on air, null when the channel is free.
    val speaker = MutableStateFlow<String?>(null)
    // Name of the unit in a direct call with this one.
    val inCallWith = MutableStateFlow<String?>(null)
    val members = MutableStateFlow<List<Member>>(emptyList())

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Opens and redials run one at a time on this dispatcher, so two token fetches never race to
     * set sock.
     */
    private val serial = Dispatchers.IO.limitedParallelism(1)
    private val http: OkHttpClient = Api.http.newBuilder().socketFactory(PttSocketFactory).build()
    private val lock = Any()
    /**
     * Bumped by every leave. Socket callbacks and delayed redials carry the value they started
     * with and do nothing once it differs, so a stale socket never touches the state.
     */
    @Volatile private var gen = 0
    @Volatile private var sock: WebSocket? = null
    @Volatile private var pressed = false
    @Volatile private var mic: Thread? = null
    private var track: AudioTrack? = null
    private var trackVolume = -1f
    private var focus: AudioFocusRequest? = null

    /**
     * Shared by playback and audio focus, so the ducking request matches the stream that plays.
     */
    private val attrs: AudioAttributes = AudioAttributes.Builder()
        .setUsage(if (vehicle) AudioAttributes.USAGE_MEDIA else AudioAttributes.USAGE_VOICE_COMMUNICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build()

    fun connect(slug: String) = join(null, slug)

    /** Join [slug] of the org [host] (a channel it shares with this org). */
    fun connectIn(host: String, slug: String) = join(host, slug)

    fun disconnect() {
        leave()
        channel.value = ""
        channelHost.value = null
        state.value = State.IDLE
        // The track is released after leave(), so frames from the old socket are already ignored.
        synchronized(lock) { track?.release(); track = null }
    }

    fun pressStart() {
        val w = sock ?: return
        // A press from DENIED is a retry.
        if (state.value != State.READY && state.value != State.DENIED) return
        pressed = true
        w.send(msg("press"))
    }

    fun pressEnd() {
        // Without a press there is nothing to release, and no stray release goes out.
        if (!pressed) return
        stopTalking()
        sock?.send(msg("release"))
    }

    fun callDirect(member: Member) {
        sock?.send(msg("call").put("peer", member.peerId).toString())
    }

    fun hangUp() {
        sock?.send(msg("hangup"))
    }

    private fun msg(type: String) = JSONObject().put("type", type)
    private fun WebSocket.send(o: JSONObject) = send(o.toString())

    private fun join(host: String?, slug: String) {
        val g = leave()
        channel.value = slug
        channelHost.value = host
        state.value = State.CONNECTING
        scope.launch(serial) { open(g, host, slug) }
    }

    /** Closes the current socket and forgets its room; returns the new generation. */
    private fun leave(): Int {
        // Closing and bumping under the lock means open() either sees the new generation or has
        // already stored a socket that this close reaches.
        val g = synchronized(lock) {
            sock?.close(1000, null); sock = null
            ++gen
        }
        pressed = false
        // Clearing mic ends the recording loop, which checks mic against its own thread.
        mic = null
        members.value = emptyList()
        speaker.value = null
        locked.value = false
        inCallWith.value = null
        onAir(false)
        return g
    }

    private fun open(g: Int, host: String?, slug: String) {
        val room = "${host ?: tenant}/$slug"
        // This is a network call, made outside the lock. The generation is checked again
        // afterwards in case a leave or a new join happened meanwhile.
        val rt = Api.roomToken(token, seatId, room)
        synchronized(lock) {
            if (g != gen) return
            if (rt != null) {
                val enc = { s: String -> URLEncoder.encode(s, "UTF-8") }
                // Keeps any query already in ws. Both values are form-encoded, so a space becomes
                // "+".
                val url = ws + (if ('?' in ws) "&" else "?") + "token=${enc(rt)}&name=${enc(who)}"
                sock = http.newWebSocket(Request.Builder().url(url).build(), Listener(g, host, slug))
                return
            }
        }
        state.value = State.ERROR
        Log.w("Hamal360Field", "ptt: no room token for $room")
        redial(g, host, slug)
    }

    private fun redial(g: Int, host: String?, slug: String) {
        // Retries every 3 s until a leave or join bumps the generation.
        scope.launch(serial) { delay(3000); if (g == gen) open(g, host, slug) }
    }

    private inner class Listener(val g: Int, val host: String?, val slug: String) : WebSocketListener() {
        private fun current() = synchronized(lock) { g == gen }

        /** [current], and then the mic is dropped. */
        private fun dropIfCurrent() = synchronized(lock) { (g == gen).also { if (it) mic = null } }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (current()) state.value = State.READY
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (!current()) return
            val m = runCatching { JSONObject(text) }.getOrNull() ?: return
            when (m.optString("type")) {
                "members" -> {
                    val arr = m.optJSONArray("members")
                    // arr!! cannot fail: a null arr gives an empty range.
                    members.value = (0 until (arr?.length() ?: 0)).map { arr!!.getJSONObject(it) }
                        .map { Member(it.optString("name"), it.optString("peer")) }
                        .filter { it.peerId != seatId }
                }
                "speaker" -> {
                    // A null, missing or blank peer means the floor is free.
                    val peer = m.optString("peer").takeIf { !m.isNull("peer") && it.isNotBlank() }
                    speaker.value = if (peer == null) null else m.optString("name")
                    // Holding the floor ourselves neither locks the channel nor takes audio focus.
                    locked.value = peer != null && peer != seatId
                    onAir(locked.value)
                }
                "granted" -> if (pressed) {
                    state.value = State.TALKING
                    startMic(webSocket)
                } else webSocket.send(msg("release"))
                "denied" -> {
                    pressed = false
                    state.value = State.DENIED
                    scope.launch(block = PttClientListenerOnMessageClosure4(this@PttClient))
                }
                "call" -> { stopTalking(); inCallWith.value = m.optString("with") }
                "end" -> { stopTalking(); inCallWith.value = null }
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (current()) play(bytes)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the relay's close to finish the handshake, whatever the generation.
            webSocket.close(1000, null)
            if (!dropIfCurrent()) return
            state.value = State.ERROR
            redial(g, host, slug)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (!dropIfCurrent()) return
            state.value = State.ERROR
            Log.w("Hamal360Field", "ptt ws failed — will redial", t)
            redial(g, host, slug)
        }
    }

    private fun stopTalking() {
        pressed = false
        mic = null
        if (state.value == State.TALKING) state.value = State.READY
    }

    /** Reads the microphone and sends it, frame by frame, until [mic] is cleared. */
    private fun startMic(w: WebSocket) {
        val t = thread(start = false, name = "ptt-mic") {
            val me = Thread.currentThread()
            val min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val rec = try {
                AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(min, FRAME * 4))
            } catch (e: Exception) { Log.w("Hamal360Field", "ptt: no microphone", e); return@thread }
            try {
                if (rec.state != AudioRecord.STATE_INITIALIZED) return@thread
                rec.startRecording()
                val buf = ByteArray(FRAME)
                // startMic sets mic before start(), so the first check already sees this thread.
                // Any other value ends the loop.
                while (mic === me) {
                    val n = rec.read(buf, 0, FRAME)
                    if (n <= 0) break
                    // A slow link drops frames rather than piling up delay.
                    if (mic === me && w.queueSize() <= PTT_TX_SNDBUF) w.send(buf.toByteString(0, n))
                }
            } finally {
                runCatching { rec.stop() }
                rec.release()
            }
        }
        mic = t
        t.start()
    }

    /** Plays one received audio frame at [volume]. */
    private fun play(bytes: ByteString) = synchronized(lock) {
        // Built lazily on the first frame. If building fails, this frame is dropped and the next
        // frame tries again. trackVolume -1 forces setVolume on a new track.
        val t = track ?: runCatching {
            AudioTrack.Builder()
                .setAudioAttributes(attrs)
                .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(maxOf(FRAME * 8, AudioTrack.getMinBufferSize(RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build().also { it.play() }
        }.onFailure { Log.w("Hamal360Field", "ptt: no audio out", it) }.getOrNull()?.also { track = it; trackVolume = -1f }
        ?: return@synchronized
        // setVolume is only called when the volume has changed.
        if (volume.value != trackVolume) { trackVolume = volume.value; t.setVolume(trackVolume) }
        // Non-blocking: when the track buffer is full, the rest of the frame is dropped rather
        // than stalling the socket's reader thread.
        t.write(ByteBuffer.wrap(bytes.toByteArray()), bytes.size, AudioTrack.WRITE_NON_BLOCKING)
    }

    /** Holds transient audio focus (others duck) while another unit is on air. */
    private fun onAir(on: Boolean) {
        val am = audio ?: return
        synchronized(lock) {
            // Focus is requested only once per stretch on air; repeated "speaker" messages do not
            // stack requests.
            if (on && focus == null) {
                focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(attrs).build().also { am.requestAudioFocus(it) }
            } else if (!on) {
                focus?.let { am.abandonAudioFocusRequest(it) }; focus = null
            }
        }
    }

    private companion object {
        const val RATE = 16_000
        /**
         * 16000 / 50 = 320 samples a frame, times 2 bytes = 640 bytes.
         */
        const val FRAME = RATE / 50 * 2 // 20 ms of 16-bit mono
    }
}
