/*
 * Keeps a chip showing either the call partner or the current channel's label and colour.
 */
package il.lansafen.field

import android.graphics.drawable.GradientDrawable
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine

internal class PttOverlayServiceRebuildClosure7x1(private val client: PttClient, private val chip: TextView, private val service: PttOverlayService) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The channel list and colour table are discarded; their emissions only recompute the
        // label and colour for an unchanged channel.
        combine(client.channel, client.channelHost, PttKeys.channels, PttKeys.channelColors, client.inCallWith) { ch, host, _, _, inCall -> Triple(ch, host, inCall) }
            .collect { (ch, host, inCall) ->
                if (!inCall.isNullOrBlank()) {
                    // A non-blank call partner wins and gets the fixed CALL colour; a background
                    // that is not a GradientDrawable stays untinted.
                    chip.text = "☎ $inCall"; (chip.background as? GradientDrawable)?.setColor(PttOverlayService.CALL)
                } else {
                    chip.text = service.chanLabel(ch, host); (chip.background as? GradientDrawable)?.setColor(service.channelColorInt(ch))
                }
            }
    }
}
