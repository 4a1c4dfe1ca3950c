/*
 * Tap handler that asks the PttClient to place a direct call to its member.
 */
package il.lansafen.field

import androidx.compose.ui.geometry.Offset

internal class NetRailCallTap(private val ptt: PttClient, private val m: PttClient.Member) : (Offset) -> Unit {

    override fun invoke(offset: Offset) {
        ptt.callDirect(m)
    }
}
