package il.lansafen.field

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** Picker item text: the channel name, red and flagged for an emergency channel. */
internal class MainActivityForcesRailClosure1x2x2x1x2x3x1x1(
    private val isEmergency: Boolean,
    private val name: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = if (isEmergency) "\u26A0 $name" else name,
            color = if (isEmergency) Alert else Ink,
            fontSize = 18.sp
        )
    }
}
