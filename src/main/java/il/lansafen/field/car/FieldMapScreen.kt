/*
 * Draws a live top-down map onto the car host's surface and supplies a navigation template whose
 * action strip toggles push-to-talk and zooms. Each frame reads fresh state from CarLink: own
 * position, live units and events, and the sector polygon. Redraws come from a repeating
 * one-second main-thread post, from the surface and area callbacks, and from the zoom buttons.
 * Positions use a flat projection centred on the own position, or else the first unit, with
 * spanMetres fitted across the shorter surface side.
 */
package il.lansafen.field.car

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import androidx.car.app.AppManager
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarColor
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * The in-car map: the tenant operational sector, live units, open event
 * markers, the own position and a scale ruler, drawn directly onto the app
 * surface through SurfaceCallback and redrawn once per second.
 */
class FieldMapScreen(ctx: CarContext) : Screen(ctx), SurfaceCallback {
    /**
     * Null until the host offers a surface and again after it is destroyed; redraw does nothing
     * while it is null.
     */
    private var surface: SurfaceContainer? = null
    private var visible: Rect = Rect()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Metres shown across the shorter side of the surface; the zoom buttons halve or double it,
     * clamped to 200 through 60,000.
     */
    private var spanMetres = 3000.0

    private val bg = Paint().apply { color = Color.parseColor("#050D14") }
    private val sectorFill = Paint().apply { color = Color.parseColor("#22D3A6"); alpha = 34; isAntiAlias = true }
    private val sectorLine = Paint().apply { color = Color.parseColor("#22D3A6"); style = Paint.Style.STROKE; strokeWidth = 3f; isAntiAlias = true }
    private val unitDot = Paint().apply { color = Color.parseColor("#22D3A6"); isAntiAlias = true }
    private val eventDot = Paint().apply { color = Color.parseColor("#FF4D4D"); isAntiAlias = true }
    private val selfDot = Paint().apply { color = Color.parseColor("#3B82F6"); isAntiAlias = true }
    private val label = Paint().apply { color = Color.parseColor("#EAF2F5"); textSize = 26f; isAntiAlias = true }
    private val labelBg = Paint().apply { color = Color.parseColor("#CC0C1A24"); isAntiAlias = true }

    init {
        carContext.getCarService(AppManager::class.java).setSurfaceCallback(this)
        // The runnable redraws and then posts itself again 1000 ms later, so the map refreshes
        // without any callback; onDestroy clears every pending callback and message on this
        // handler to stop it.
        main.post(object : Runnable { override fun run() { redraw(); main.postDelayed(this, 1000) } })
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) = main.removeCallbacksAndMessages(null)
        })
    }

    override fun onGetTemplate(): Template {
        val ptt = CarLink.ptt
        // The state is compared by enum name when the template is built, so the button label only
        // changes after invalidate() asks the host for a new template.
        val talking = ptt?.state?.value?.name == "TALKING"
        val strip = ActionStrip.Builder()
            .addAction(Action.Builder().setTitle(if (talking) "משדר · סיים" else "דבר")
                .setBackgroundColor(if (talking) CarColor.RED else CarColor.GREEN).setFlags(Action.FLAG_PRIMARY)
                .setOnClickListener {
                    // CarLink.ptt is read again at click time because the session may have been
                    // cleared or replaced since the template was built.
                    val current = CarLink.ptt ?: return@setOnClickListener
                    if (current.state.value.name == "TALKING") current.pressEnd() else current.pressStart(); invalidate() }
                .build())
            .addAction(Action.Builder().setTitle("+").setOnClickListener {
                // Zoom in, for example 3000 to 1500 to 750, never below 200.
                spanMetres = (spanMetres / 2).coerceAtLeast(200.0); redraw() }.build())
            .addAction(Action.Builder().setTitle("−").setOnClickListener {
                spanMetres = (spanMetres * 2).coerceAtMost(60_000.0); redraw() }.build())
            .build()
        return NavigationTemplate.Builder().setActionStrip(strip).build()
    }

    override fun onSurfaceAvailable(container: SurfaceContainer) { surface = container; redraw() }
    override fun onSurfaceDestroyed(container: SurfaceContainer) { surface = null }
    override fun onVisibleAreaChanged(area: Rect) { visible = area; redraw() }
    /**
     * The stable area seeds visible only while no visible area has arrived yet.
     */
    override fun onStableAreaChanged(area: Rect) { if (visible.isEmpty) visible = area; redraw() }

    private fun redraw() {
        val sc = surface ?: return
        val s = sc.surface ?: return
        if (!s.isValid) return
        // If locking fails, this frame is skipped; the finally block posts the canvas even when
        // draw throws, so the surface is not left locked.
        val c: Canvas = try { s.lockCanvas(null) } catch (_: Throwable) { return }
        try { draw(c, sc.width, sc.height) } finally { try { s.unlockCanvasAndPost(c) } catch (_: Throwable) {} }
    }

    private fun draw(c: Canvas, w: Int, h: Int) {
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), bg)

        val selfLat = CarLink.selfLat.value
        val selfLng = CarLink.selfLng.value
        val units = CarLink.live?.units?.value ?: emptyList()
        val events = CarLink.live?.events?.value ?: emptyList()
        // Center on the own position, else on the first unit; nothing to center on otherwise.
        val cLat = selfLat ?: units.firstOrNull()?.lat ?: return
        val cLng = selfLng ?: units.firstOrNull()?.lng ?: return
        val mPerDeg = 111_320.0
        // Example: a 1000 x 600 surface at 3000 m gives 600 / 3000 = 0.2 px per metre.
        val pxPerM = minOf(w, h) / spanMetres
        // A degree of longitude shrinks with cos(latitude); at 32° it is about 0.848 x 111,320 ≈
        // 94,400 m.
        val lngScale = kotlin.math.cos(Math.toRadians(cLat)) * mPerDeg
        fun x(lng: Double) = (w / 2.0 + (lng - cLng) * lngScale * pxPerM).toFloat()
        // Canvas y grows downward, so the latitude offset is subtracted to keep north up.
        fun y(lat: Double) = (h / 2.0 - (lat - cLat) * mPerDeg * pxPerM).toFloat()

        // Tenant operational sector polygon.
        val sector = CarLink.sector
        // Fewer than three points enclose no area, so the polygon is skipped.
        if (sector.size >= 3) {
            val path = Path().apply {
                sector.forEachIndexed { i, p ->
                    if (i == 0) moveTo(x(p.second), y(p.first)) else lineTo(x(p.second), y(p.first))
                }; close() }
            c.drawPath(path, sectorFill); c.drawPath(path, sectorLine)
        }
        // Open events that have coordinates.
        for (ev in events) {
            val lat = ev.optDouble("lat", Double.NaN); val lng = ev.optDouble("lng", Double.NaN)
            if (lat.isNaN() || lng.isNaN()) continue
            // Events at exactly 0,0 are skipped, as are events marked closed by either the boolean
            // flag or the status string.
            if ((lat == 0.0 && lng == 0.0) || ev.optBoolean("closed", false)
                || ev.optString("status") == "closed") continue
            val text = listOf(ev.optString("title"), ev.optString("message"), ev.optString("kind"))
                .firstOrNull { it.isNotBlank() } ?: "אירוע"
            c.drawCircle(x(lng), y(lat), 14f, eventDot)
            chip(c, text, x(lng) + 20f, y(lat) + 9f)
        }
        for (u in units) {
            if (!u.online) continue
            c.drawCircle(x(u.lng), y(u.lat), 11f, unitDot)
            // Only the part of the name before the first " · " is shown.
            chip(c, u.name.substringBefore(" · "), x(u.lng) + 18f, y(u.lat) + 8f)
        }
        // Own position, only when both coordinates are known.
        if (selfLat != null && selfLng != null) {
            c.drawCircle(x(selfLng), y(selfLat), 16f, selfDot)
        }
        // Scale ruler in the bottom-left corner with a distance label.
        val niceM = when { spanMetres <= 600 -> 100; spanMetres <= 3000 -> 500
            spanMetres <= 12000 -> 2000; else -> 10_000 }
        // Example: at span 3000 and 0.2 px per metre, the 500 m ruler is 100 px long.
        val barPx = (niceM * pxPerM).toFloat()
        val bx = 24f; val by = h - 28f
        c.drawRect(bx, by - 4f, bx + barPx, by, label)
        // Integer division gives whole kilometres: 2000 shows 2 and 10000 shows 10.
        chip(c, if (niceM >= 1000) "${niceM / 1000} ק\"מ" else "$niceM מ׳", bx, by - 14f)
    }

    private fun chip(c: Canvas, text: String, px: Float, py: Float) {
        if (text.isBlank()) return
        // The background extends 6 px past the text on each side, from 24 px above the baseline to
        // 6 px below it.
        c.drawRoundRect(px - 6f, py - 24f, px + label.measureText(text) + 6f, py + 6f, 8f, 8f, labelBg)
        c.drawText(text, px, py, label)
    }
}
