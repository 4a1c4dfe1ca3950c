package il.lansafen.field

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.ui.graphics.toArgb
import java.util.Date
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Floating push-to-talk controls over other apps. Each overlay that is switched on in the
 * overlay chooser is its own WindowManager view: the PTT ring (hold to talk, in the channel's
 * colour), the channel chip (tap: channel menu), the on-air chip (tap: call a member / hang up)
 * and the SOS chip (hold: raise SOS). While someone speaks, the speaker banner slides up.
 * A started service: every start re-reads the switches and rebuilds the views.
 */
class PttOverlayService : Service() {
    private lateinit var wm: WindowManager
    private var scope: CoroutineScope? = null
    private val views = mutableListOf<View>()
    private val chips = mutableListOf<View>()
    private var banner: SpeakerTileView? = null
    private var photoJob: Job? = null
    private var menu: View? = null
    private var menuKind: String? = null

    /** Pending "hide the chips" timer (see PttOverlayServiceRebuildClosure12x1). */
    var hideJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        L.attach(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!granted(this) || !anyEnabled(this)) {
            clear(); stopSelf(); return START_NOT_STICKY
        }
        rebuild()
        return START_STICKY
    }

    override fun onDestroy() {
        clear()
        super.onDestroy()
    }

    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /** Removes every overlay view and stops every collector. */
    private fun clear() {
        scope?.cancel(); scope = null
        hideJob = null; photoJob = null
        closeMenu()
        for (v in views) runCatching { wm.removeView(v) }
        views.clear(); chips.clear(); banner = null
    }

    private fun params(w: Int, h: Int, gravity: Int, x: Int, y: Int, touchable: Boolean = true) =
        WindowManager.LayoutParams(
            w, h, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                (if (touchable) 0 else WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE),
            PixelFormat.TRANSLUCENT,
        ).apply { this.gravity = gravity; this.x = x; this.y = y }

    private fun add(v: View, p: WindowManager.LayoutParams) {
        wm.addView(v, p); views += v
    }

    /** A rounded label on a coloured pill, the look of every chip. */
    private fun chip(tag: String, color: Int): TextView = TextView(this).apply {
        this.tag = tag
        setTextColor(Color.WHITE); textSize = 17f; maxLines = 1
        setTypeface(typeface, Typeface.BOLD)
        gravity = Gravity.CENTER
        minHeight = dp(48)
        setPadding(dp(16), dp(6), dp(16), dp(6))
        background = GradientDrawable().apply { cornerRadius = dp(24).toFloat(); setColor(color) }
    }

    /** Adds the views of the overlays that are on, joined to the live PTT client. */
    private fun rebuild() {
        clear()
        val s = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        scope = s
        val p = prefs(this)
        val client = PttKeys.live
        val chipParams = { row: Int ->
            params(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.START, dp(8), dp(80 + 58 * row))
        }
        var row = 0

        if (p.getBoolean("ptt_overlay", false)) {
            val ring = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(ACCENT); setStroke(dp(3), Color.WHITE)
            }
            val transmitting = AtomicReference<Boolean?>(false)
            val chanColor = AtomicReference<Int?>(null)
            val down = PttOverlayServiceRebuildClosure3(transmitting, ring)
            val up = PttOverlayServiceRebuildClosure4(transmitting, ring, chanColor)
            val v = TextView(this).apply {
                tag = "ptt_overlay"
                text = "PTT"; textSize = 18f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
                setTypeface(typeface, Typeface.BOLD)
                background = ring
                // Hold to talk: pressing starts the transmission, lifting ends it.
                setOnTouchListener { _, e ->
                    when (e.actionMasked) {
                        MotionEvent.ACTION_DOWN -> down()
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> up()
                    }
                    true
                }
            }
            add(v, params(dp(84), dp(84), Gravity.END or Gravity.CENTER_VERTICAL, dp(12), 0))
            if (client != null) s.launch(block = PttOverlayServiceRebuildClosure5x1(client, this, chanColor, transmitting, ring))
        }

        if (p.getBoolean("overlay_channel", false)) {
            val c = chip("overlay_channel", ACCENT)
            c.text = chanLabel(client?.channel?.value ?: "", client?.channelHost?.value)
            c.setOnClickListener { toggleChannelMenu(it) }
            add(c, chipParams(row++)); chips += c
            if (client != null) s.launch(block = PttOverlayServiceRebuildClosure7x1(client, c, this))
        }

        if (p.getBoolean("overlay_onair", false)) {
            val c = chip("overlay_onair", IDLE)
            paintOnAir(c, client?.speaker?.value)
            c.setOnClickListener { toggleOnAirMenu(it) }
            add(c, chipParams(row++)); chips += c
            if (client != null) s.launch(block = PttOverlayServiceRebuildClosure9x1(client, this, c))
            // The speaker banner along the bottom edge; touches pass through it.
            val b = SpeakerTileView(this).apply { tag = "speaker"; visibility = View.GONE }
            add(b, params(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM, 0, 0, touchable = false))
            banner = b
            if (client != null) s.launch { client.speaker.collect { showSpeaker(client, it) } }
        }

        if (p.getBoolean("overlay_sos", false)) {
            val c = chip("overlay_sos", ALERT)
            c.text = "SOS"
            // Held, not tapped: a long press raises the SOS.
            c.setOnLongClickListener { PttKeys.raiseSos?.invoke(); true }
            add(c, chipParams(row++)); chips += c
        }

        // The chips step aside while the app itself is in front (after 5 s) and come back after.
        if (chips.isNotEmpty()) s.launch { PttKeys.appForeground.collect(PttOverlayServiceRebuildClosure12x1(this@PttOverlayService, s)) }
    }

    /** Shows or hides the channel, on-air and SOS chips. */
    fun setChipsVisible(visible: Boolean) {
        if (!visible) closeMenu()
        for (c in chips) c.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** The channel's colour as an ARGB int; the accent when it has none. */
    fun channelColorInt(slug: String): Int = channelColor(slug, PttKeys.channelColors.value).toArgb()

    /** The channel's name from the roster (a shared channel matched with its host), else its slug. */
    fun chanLabel(ch: String, host: String?): String {
        if (ch.isBlank()) return L.t(R.string.radio_idle)
        val all = PttKeys.channels.value
        val c = all.firstOrNull { it.slug == ch && (it.host ?: "") == (host ?: "") } ?: all.firstOrNull { it.slug == ch }
        return c?.name ?: ch
    }

    /** The on-air chip: the speaker's name on the live colour, or the idle radio text. */
    fun paintOnAir(chip: TextView, speaker: String?) {
        val on = !speaker.isNullOrBlank()
        chip.text = if (on) "🎙 ${humanName(speaker!!)}" else L.t(R.string.radio_idle)
        (chip.background as? GradientDrawable)?.setColor(if (on) LIVE else IDLE)
    }

    /** Slides the banner up for a speaker (name, channel, time, photo) and away when the air is free. */
    private fun showSpeaker(client: PttClient, who: String?) {
        val b = banner ?: return
        photoJob?.cancel(); photoJob = null
        if (who.isNullOrBlank()) { b.hide(); return }
        val ch = client.channel.value
        val name = humanName(who)
        val chan = chanLabel(ch, client.channelHost.value)
        val color = channelColorInt(ch)
        val at = Date()
        val id = client.members.value.firstOrNull { it.name == who }?.peerId
        b.bind(name, chan, at, SpeakerPhotos.cached(id), color)
        b.show()
        if (id != null) photoJob = scope?.launch {
            val photo = withContext(Dispatchers.IO) {
                runCatching { SpeakerPhotos.fetch(this@PttOverlayService, id, client.token) }.getOrNull()
            }
            if (photo != null && client.speaker.value == who) b.bind(name, chan, at, photo, color)
        }
    }

    /** A small overlay list below [anchor]; a second tap on the same chip closes it. */
    private fun openMenu(kind: String, anchor: View, fill: (LinearLayout) -> Unit) {
        val box = LinearLayout(this).apply {
            tag = "menu_$kind"
            orientation = LinearLayout.VERTICAL
            setPadding(dp(6), dp(6), dp(6), dp(6))
            background = GradientDrawable().apply {
                cornerRadius = dp(16).toFloat(); setColor(IDLE); setStroke(dp(1), Color.argb(102, 255, 255, 255))
            }
        }
        fill(box)
        if (box.childCount == 0) return
        val at = anchor.layoutParams as? WindowManager.LayoutParams
        wm.addView(box, params(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.START, (at?.x ?: 0) + dp(8), (at?.y ?: 0) + dp(56)))
        menu = box; menuKind = kind
    }

    /** Closes the open menu; true when [kind] was the one open. */
    private fun closeMenu(kind: String? = null): Boolean {
        val m = menu ?: return false
        val was = menuKind
        runCatching { wm.removeView(m) }
        menu = null; menuKind = null
        return kind != null && kind == was
    }

    private fun menuRow(text: String, color: Int, bold: Boolean, action: () -> Unit): TextView =
        TextView(this).apply {
            this.text = text; setTextColor(color); textSize = 18f; maxLines = 1
            if (bold) setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER_VERTICAL
            minHeight = dp(48)
            setPadding(dp(14), 0, dp(14), 0)
            setOnClickListener { action(); closeMenu() }
        }

    /** Channel menu: one row per channel; the current one is bold (in a call, picking it hangs up). */
    private fun toggleChannelMenu(anchor: View) {
        if (closeMenu("channel")) return
        val live = PttKeys.live
        val cur = live?.let { if (it.channelHost.value.isNullOrBlank()) it.channel.value else "${it.channelHost.value}/${it.channel.value}" } ?: ""
        val inCall = !live?.inCallWith?.value.isNullOrBlank()
        openMenu("channel", anchor) { box ->
            for (ch in PttKeys.channels.value) {
                val emergency = ch.slug.contains("emergency", true)
                box.addView(menuRow(if (emergency) "⚠ ${ch.name}" else ch.name,
                    if (emergency) ALERT else channelColorInt(ch.slug), ch.key == cur,
                    PttOverlayServiceToggleChannelMenuClosure1x1(ch, cur, live, inCall)))
            }
        }
    }

    /** On-air menu: hang up while in a call, and a row to call each other member. */
    private fun toggleOnAirMenu(anchor: View) {
        if (closeMenu("onair")) return
        val live = PttKeys.live ?: return
        fun rows(box: LinearLayout) {
            if (!live.inCallWith.value.isNullOrBlank())
                box.addView(menuRow(L.t(R.string.btn_hangup), CALL, true, PttOverlayServiceToggleOnAirMenuRowsClosure(live)))
            for (m in live.members.value) {
                if (m.peerId == live.seatId) continue
                box.addView(menuRow("☎ ${humanName(m.name)}", Color.WHITE, false, PttOverlayServiceToggleOnAirMenuRowsClosure2x1(live, m)))
            }
        }
        openMenu("onair", anchor, ::rows)
    }

    companion object {
        /** Ring colour while transmitting. */
        val LIVE: Int = Color.rgb(239, 68, 68)
        /** Channel chip colour during a direct call. */
        val CALL: Int = Color.rgb(124, 58, 237)
        private val ACCENT: Int = Color.rgb(34, 211, 166)
        private val ALERT: Int = Color.rgb(220, 38, 38)
        private val IDLE: Int = Color.argb(230, 11, 24, 32)

        /** The preferences file holding the overlay switches. */
        const val PREFS = "ui"
        /** The overlay switches: PTT ring, channel chip, on-air chip (+ speaker banner), SOS chip. */
        val KEYS = listOf("ptt_overlay", "overlay_channel", "overlay_onair", "overlay_sos")

        fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /** Any of the overlay switches on. */
        fun anyEnabled(ctx: Context): Boolean = prefs(ctx).let { p -> KEYS.any { p.getBoolean(it, false) } }

        /** The draw-over-other-apps permission. */
        fun granted(ctx: Context): Boolean = Settings.canDrawOverlays(ctx)

        fun start(ctx: Context) {
            runCatching { ctx.startService(Intent(ctx, PttOverlayService::class.java)) }
        }

        fun stop(ctx: Context) {
            runCatching { ctx.stopService(Intent(ctx, PttOverlayService::class.java)) }
        }
    }
}
