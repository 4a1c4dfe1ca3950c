/*
 * Closes the channel menu, then joins the tapped channel only when its key differs from the
 * current push-to-talk key.
 */
package il.lansafen.field

import androidx.compose.runtime.MutableState

internal class MainActivityOperationalClosure30x1x14x5x4x1x2x1(
    private val ch: Api.Chan,
    private val pttKey: String?,
    private val joinChannel: (String) -> Unit,
    private val chanMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        chanMenu.value = false
        if (ch.key != pttKey) joinChannel(ch.key)
    }
}
