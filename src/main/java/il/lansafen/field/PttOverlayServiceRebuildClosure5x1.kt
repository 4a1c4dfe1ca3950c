/*
 * Tracks the current channel's colour, storing it in chanColor and painting the ring with it
 * unless transmitting is true.
 */
package il.lansafen.field

import android.graphics.drawable.GradientDrawable
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine

// Keeps the ring in the current channel's colour, unless a transmission is in progress.
internal class PttOverlayServiceRebuildClosure5x1(private val client: PttClient, private val service: PttOverlayService, private val chanColor: AtomicReference<Int?>, private val transmitting: AtomicReference<Boolean?>, private val ring: GradientDrawable) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The colour table value is ignored; its emissions only re-run the lookup, so edits to the
        // table recolour the same channel.
        combine(client.channel, PttKeys.channelColors) { s, _ -> service.channelColorInt(s) }.collect { color ->
            chanColor.set(color)
            if (transmitting.get() != true) ring.setColor(color)
        }
    }
}
