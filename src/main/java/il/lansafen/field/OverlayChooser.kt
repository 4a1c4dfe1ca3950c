package il.lansafen.field

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/**
 * The overlay chooser, opened from the top strip's menu: one switch per floating overlay
 * (PTT ring, channel chip, on-air chip, SOS chip). Each switch saves its preference and starts
 * or stops [PttOverlayService]; without the draw-over-apps permission it sends the user there.
 */
@Composable
fun OverlayChooserDialog(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val prefs = remember(ctx) { PttOverlayService.prefs(ctx) }
    val pttOn = remember { mutableStateOf(prefs.getBoolean("ptt_overlay", false)) }
    val chanOn = remember { mutableStateOf(prefs.getBoolean("overlay_channel", false)) }
    val airOn = remember { mutableStateOf(prefs.getBoolean("overlay_onair", false)) }
    val sosOn = remember { mutableStateOf(prefs.getBoolean("overlay_sos", false)) }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(18.dp), color = Surface1) {
            MainActivityOverlayChooserDialogClosure1x1(pttOn, ctx, prefs, chanOn, airOn, sosOn)()
        }
    }
}
