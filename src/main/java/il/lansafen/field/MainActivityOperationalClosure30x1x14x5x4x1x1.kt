/*
 * Acts as a composable lambda that shows one channel's name, prefixing a symbol and switching
 * color when the emergency flag is set.
 */
package il.lansafen.field

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Both values are fixed at construction, so showing another channel or state needs a new instance.
 */
internal class MainActivityOperationalClosure30x1x14x5x4x1x1(
    private val emg: Boolean,
    private val ch: Api.Chan,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = if (emg) "\u26A0 ${ch.name}" else ch.name,
            // Red text marks an emergency channel.
            color = if (emg) Alert else Ink,
            fontSize = 19.sp
        )
    }
}
