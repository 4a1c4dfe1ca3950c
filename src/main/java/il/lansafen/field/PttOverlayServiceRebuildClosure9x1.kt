/*
 * Passes each speaker value to service.paintOnAir for the chip while collection runs.
 */
package il.lansafen.field

import android.widget.TextView
import kotlinx.coroutines.CoroutineScope

internal class PttOverlayServiceRebuildClosure9x1(private val client: PttClient, private val service: PttOverlayService, private val chip: TextView) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) { client.speaker.collect { service.paintOnAir(chip, it) } }
}
