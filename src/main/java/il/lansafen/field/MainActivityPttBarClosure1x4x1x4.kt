package il.lansafen.field

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Channel picker: one menu item per channel. Emergency channels get a warning sign and the alert
// color; the current channel is shown in bold.
internal class MainActivityPttBarClosure1x4x1x4(
    private val channels: List<Api.Chan>,
    private val channelColors: Map<String, String>,
    private val chanKey: String,
    private val onJoin: ((String) -> Unit)?,
    private val picking: MutableState<Boolean>,
    private val ptt: PttClient,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        for (ch in channels) {
            val isEmergency = ch.slug.contains("emergency", true)
            DropdownMenuItem(
                text = {
                    Text(
                        text = if (isEmergency) "⚠ ${ch.name}" else ch.name,
                        color = if (isEmergency) Alert else channelColor(ch.slug, channelColors),
                        fontSize = 20.sp,
                        fontWeight = if (ch.key == chanKey) FontWeight.Bold else FontWeight.Normal,
                    )
                },
                onClick = {
                    picking.value = false
                    // Without an onJoin handler, joining falls back to connecting the PTT client directly.
                    if (ch.key != chanKey) (onJoin ?: { _: String -> ptt.connect(ch.slug) })(ch.key)
                },
                modifier = Modifier.heightIn(min = TAP),
            )
        }
    }
}
