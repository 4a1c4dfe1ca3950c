/*
 * Holds the host-building map layer as observable flows, turns a JSON response into building
 * records and draws a name-tag bitmap for a building. Only the visibility flag is persisted, in
 * the "ui" preferences; init loads it and toggle saves it. The object never assigns list or pick
 * itself. label allocates a new bitmap on each call.
 */
package il.lansafen.field

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

// Host buildings layer state + parsing + bitmap label. MIN_ZOOM is the lowest map zoom for the labels.
object HostBuildings {
    const val MIN_ZOOM = 15.0

    val list = MutableStateFlow<List<HostBuilding>>(emptyList())
    val pick = MutableStateFlow<HostBuilding?>(null)   // tapped building
    val show = MutableStateFlow(true)

    private const val PREF = "bld_names"

    /**
     * Defaults to shown when the key was never saved.
     */
    fun init(ctx: Context) { show.value = ctx.getSharedPreferences("ui", Context.MODE_PRIVATE).getBoolean(PREF, true) }
    fun toggle(ctx: Context) {
        val v = !show.value; show.value = v
        // apply() writes asynchronously; the flow already holds the new value.
        ctx.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putBoolean(PREF, v).apply()
    }

    // Parse a buildings response. Rows without an object, a non-blank name, or lat/lng are skipped.
    fun parse(j: JSONObject): List<HostBuilding> {
        val arr = j.optJSONArray("buildings") ?: return emptyList()
        val out = ArrayList<HostBuilding>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val name = o.optString("name").trim()
            // isNull is also true for a missing key, so rows without coordinates are dropped.
            if (name.isEmpty() || o.isNull("lat") || o.isNull("lng")) continue
            // A missing id becomes 0 and a missing org an empty string.
            out.add(HostBuilding(o.optLong("id"), name, o.optDouble("lat"), o.optDouble("lng"),
                o.optString("org"), o.optBoolean("own", false)))
        }
        return out
    }

    // Translucent navy rounded card with a gold border and a caret below, white bold text.
    fun label(name: String, scale: Float): Bitmap {
        val pad = 6f * scale
        val fontPx = 19f * scale
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; textSize = fontPx; typeface = Typeface.DEFAULT_BOLD
        }
        // A 40-character name becomes 27 characters plus the ellipsis.
        val text = if (name.length > 28) name.take(27) + "…" else name
        // At least 1 because createBitmap rejects a zero width.
        val w = (paint.measureText(text) + pad * 2).toInt().coerceAtLeast(1)
        // At scale 1: font 19, pad 6, card 28.6 truncated to 28, caret 6, bitmap height 34.
        val cardH = (fontPx + pad * 1.6f).toInt()
        val caret = (pad * 1f).toInt()             // down-triangle tail
        val h = cardH + caret
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)

        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(215, 20, 36, 47) }
        val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(230, 240, 190, 70); style = Paint.Style.STROKE; strokeWidth = 1.8f * scale
        }
        // Inset by 1 pixel so the stroke is not clipped at the bitmap edge.
        val rect = RectF(1f, 1f, w - 1f, cardH - 1f)
        val rad = 7f * scale
        cv.drawRoundRect(rect, rad, rad, fill)
        cv.drawRoundRect(rect, rad, rad, edge)
        // triangle tail under the card
        val tri = Path().apply {
            // The base sits at the card's bottom edge, so the fill covers the border there and
            // leaves no gap.
            moveTo(w / 2f - caret, cardH - 1f); lineTo(w / 2f + caret, cardH - 1f)
            lineTo(w / 2f, h.toFloat()); close()
        }
        cv.drawPath(tri, fill)
        // The ascent is negative, so this puts the text's vertical middle at the card's centre.
        cv.drawText(text, pad, cardH / 2f - (paint.descent() + paint.ascent()) / 2f, paint)
        return bmp
    }
}
