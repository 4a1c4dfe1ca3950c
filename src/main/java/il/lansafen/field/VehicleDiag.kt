package il.lansafen.field

import android.location.Location
import android.os.Build
import android.os.SystemClock
import org.json.JSONObject

/**
 * Vehicle-only diagnostics sent through [Api.debugLog]. Enabled only when the
 * device model is exactly "DesaySV"; a no-op on every other model.
 */
object VehicleDiag {
    val enabled: Boolean = Build.MODEL == "DesaySV"
    private var fixLogCount = 0
    private var lastRenderLogAt = 0L

    /** Raw location fix. Capped at 900 entries per process. */
    fun fix(token: String?, deviceId: String?, loc: Location) {
        if (!enabled || token == null) return
        if (fixLogCount >= 900) return
        fixLogCount++
        Api.debugLog(token, deviceId ?: "vehicle-diag", "fix", JSONObject()
            .put("lat", loc.latitude).put("lng", loc.longitude)
            .put("provider", loc.provider)
            .put("hasBearing", loc.hasBearing()).put("hasSpeed", loc.hasSpeed())
            .put("speed", loc.speed.toDouble()).put("accuracy", loc.accuracy.toDouble()))
    }

    /** Render state, at most once per second: own position vs the camera, and
     *  whether our own unit was found in the units list. */
    fun render(token: String?, deviceId: String?, selfAt: Pair<Double, Double>?,
               follow: Boolean, selfId: String?, selfFound: Boolean,
               unitsCount: Int, camLat: Double, camLng: Double, camZoom: Double) {
        if (!enabled || token == null) return
        val now = SystemClock.elapsedRealtime()
        if (now - lastRenderLogAt < 1000) return
        lastRenderLogAt = now
        Api.debugLog(token, deviceId ?: "vehicle-diag", "render", JSONObject()
            .put("selfAtLat", selfAt?.first).put("selfAtLng", selfAt?.second)
            .put("follow", follow).put("selfId", selfId)
            .put("selfFound", selfFound).put("unitsCount", unitsCount)
            .put("camLat", camLat).put("camLng", camLng).put("camZoom", camZoom))
    }

    /** Tagged event marker with an optional note. */
    fun event(token: String?, deviceId: String?, tag: String, note: String = "") {
        if (!enabled || token == null) return
        Api.debugLog(token, deviceId ?: "vehicle-diag", tag,
            JSONObject().put("note", note))
    }
}
