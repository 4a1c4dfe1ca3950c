/*
 * Tap handler that calls hangUp on its PttClient, ignoring the tap offset.
 */
package il.lansafen.field

import androidx.compose.ui.geometry.Offset

internal class NetRailHangUp(private val ptt: PttClient) : (Offset) -> Unit {

    override fun invoke(offset: Offset) {
        ptt.hangUp()
    }
}
