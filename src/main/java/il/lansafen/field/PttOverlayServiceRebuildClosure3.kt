/*
 * Begins transmitting on the live push-to-talk client, setting the shared flag and painting the
 * ring in the live color.
 */
package il.lansafen.field

import android.graphics.drawable.GradientDrawable
import java.util.concurrent.atomic.AtomicReference

internal class PttOverlayServiceRebuildClosure3(private val transmitting: AtomicReference<Boolean?>, private val ring: GradientDrawable) : () -> Unit {
    override fun invoke() {
        val live = PttKeys.live ?: return
        // Locked clients ignore the press entirely.
        if (live.locked.value) return
        live.pressStart(); transmitting.set(true); ring.setColor(PttOverlayService.LIVE)
    }
}
