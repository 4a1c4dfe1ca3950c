package il.lansafen.field

import android.content.Context
import android.content.Intent
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import kotlinx.coroutines.flow.MutableStateFlow

// ════════ physical PTT buttons ════════════
object PttKeys {
    @Volatile
    var live: PttClient? = null

    // seat id of this device
    @Volatile
    var seatId: String? = null

    // hook for raising an SOS; set and cleared by its owner
    @Volatile
    var raiseSos: (() -> Unit)? = null

    private var session: MediaSession? = null

    // channel lock state + the channel list
    val channelLocked = MutableStateFlow(false)
    val channels = MutableStateFlow<List<Api.Chan>>(emptyList())
    // channel slug → colour map
    val channelColors = MutableStateFlow<Map<String, String>>(emptyMap())
    // true while the UI is in the foreground
    val appForeground = MutableStateFlow(false)

    // whether the location permission is granted
    val locationGranted = MutableStateFlow(false)

    // A forced channel is applied once per directive seq. It re-homes the
    // client only when the directive has no reason, is a 'pin' or 'lock',
    // or the client has no channel or is idle; otherwise an active client
    // is left where it is.
    @Volatile
    var lastForcedSeq = -1
    fun applyForcedChannel(dir: Api.ChanDirective) {
        channelLocked.value = dir.locked
        val slug = dir.slug ?: return
        val c = live ?: return
        if (dir.seq == lastForcedSeq) return
        lastForcedSeq = dir.seq
        val mustRehome = (dir.reason == null || dir.reason == "pin" || dir.reason == "lock"
                || c.channel.value.isBlank()
                || c.state.value == PttClient.State.IDLE)
        if (!mustRehome) return
        if (c.channel.value == slug && (c.channelHost.value ?: "") == (dir.host ?: "")) return
        if (!dir.host.isNullOrBlank()) c.connectIn(dir.host, slug) else c.connect(slug)
    }

    // hardware keyCodes, written as numbers
    const val SOS = 267
    const val CHANNEL_UP = 270
    const val CHANNEL_DOWN = 271

    // push-to-talk key codes across OEM devices and accessories; every
    // key is logged, so unknown codes show up in the log
    // (`adb logcat -s Hamal360Keys`).
    val PTT = setOf(
        17, 79, 85,
        103, 105, 126, 127,
        134, 137, 138, 220,
        228, 231,
        280, 281,
        285,
        1015,
    )

    fun startMediaSession(ctx: Context) {
        if (session != null) return
        val s = MediaSession(ctx, "Hamal360PTT")
        s.setCallback(object : MediaSession.Callback() {
            override fun onMediaButtonEvent(intent: Intent): Boolean {
                // route through the same funnel as KeyEvent dispatch
                val ev = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                    ?: return false
                return route(ev, "media")
            }
        }, Handler(Looper.getMainLooper()))
        s.setPlaybackState(PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PLAY_PAUSE)
            .setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
        s.isActive = true
        session = s
        Log.i("Hamal360Keys", "media session active")
    }

    fun route(ev: KeyEvent, via: String): Boolean {
        // always log code + action, known or not
        val known = ev.keyCode in PTT
        Log.i("Hamal360Keys", "key code=${ev.keyCode} action=${ev.action} " +
              "repeat=${ev.repeatCount} via=$via device=${ev.deviceId} " +
              "src=0x${Integer.toHexString(ev.source)} known=$known")
        val c = live ?: return false
        if (!known) return false
        when (ev.action) {
            // hold = transmit, release = end
            KeyEvent.ACTION_DOWN -> if (ev.repeatCount == 0) c.pressStart()
            KeyEvent.ACTION_UP -> c.pressEnd()
        }
        return true
    }
}
