/*
 * Ends a press and restores the ring to the channel color.
 */
package il.lansafen.field

import android.graphics.drawable.GradientDrawable
import java.util.concurrent.atomic.AtomicReference

internal class PttOverlayServiceRebuildClosure4(private val transmitting: AtomicReference<Boolean?>, private val ring: GradientDrawable, private val chanColor: AtomicReference<Int?>) : () -> Unit {
    override fun invoke() {
        // With no stored channel color the ring gets 0; the flag clears even without a live
        // client.
        PttKeys.live?.pressEnd(); transmitting.set(false); ring.setColor(chanColor.get() ?: 0)
    }
}
