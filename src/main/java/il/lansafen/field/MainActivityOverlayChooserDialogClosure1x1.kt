/*
 * Builds the overlay chooser's dialog body as a composable lambda object whose invoke lays out a
 * title and four rows, each reading a shared MutableState for its switch position. Every row's tap
 * handler receives the context and preferences, and the first three also receive their own state.
 * Switch positions change only when those handlers write to the states, which triggers
 * recomposition.
 */
package il.lansafen.field

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Content of the overlay chooser dialog: a title and four on/off rows
 * (note, channel, on-air and SOS), each backed by the chooser's own state
 * and preferences.
 */
internal class MainActivityOverlayChooserDialogClosure1x1(
    private val pttOn: MutableState<Boolean>,
    private val ctx: Context,
    private val prefs: SharedPreferences,
    private val chanOn: MutableState<Boolean>,
    private val airOn: MutableState<Boolean>,
    private val sosOn: MutableState<Boolean>,
) : @Composable () -> Unit {

    /**
     * Reading each state's value here ties recomposition of the rows to those states.
     */
    @Composable
    override fun invoke() {
        // The fixed 300dp width keeps the row labels and switches aligned.
        Column(
            modifier = Modifier.padding(22.dp).width(300.dp)
        ) {
            Text(L.t(R.string.overlay_section), color = Accent,
                fontSize = 21.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            // The boolean is read at composition time, while the handler object receives the
            // MutableState itself so it can read or write it later.
            switchRow(L.t(R.string.overlay_note_title), pttOn.value,
                MainActivityOverlayChooserDialogClosure1x1x1x1(pttOn, ctx, prefs))
            switchRow(L.t(R.string.overlay_ch_title), chanOn.value,
                MainActivityOverlayChooserDialogClosure1x1x1x2(chanOn, ctx, prefs))
            switchRow(L.t(R.string.overlay_onair_title), airOn.value,
                MainActivityOverlayChooserDialogClosure1x1x1x3(airOn, ctx, prefs))
            // Unlike the other rows, the SOS handler is written inline.
            switchRow(L.t(R.string.overlay_sos_title), sosOn.value, tap@{
                // Inside the lambda, sosOn.value is read when the tap happens rather than when the
                // row was composed, and "overlay_sos" is the preference key handed on.
                overlayChooserToggleChip(ctx, prefs, "overlay_sos", sosOn.value,
                    MainActivityOverlayChooserDialogClosure1x1x1x4x1(sosOn))
            })
        }
    }

    /** One labeled on/off row; the whole row is the tap target. */
    @Composable
    private fun switchRow(label: String, checked: Boolean, onTap: () -> Unit) {
        // The pointerInput key is checked, so the tap detector restarts only when the switch
        // flips; until then it calls the onTap captured at its last start.
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = TAP)
                .pointerInput(checked) { detectTapGestures(onTap = { onTap() }) },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight makes the label take all leftover width, so the switch sits at the row's
            // end.
            Text(label, color = Ink, fontSize = 19.sp, modifier = Modifier.weight(1f))
            // The new value offered by onCheckedChange is ignored; the switch shows only the
            // passed checked flag and routes to the same onTap as the row.
            Switch(
                checked = checked, onCheckedChange = { onTap() },
                colors = SwitchDefaults.colors(checkedThumbColor = Ground,
                    checkedTrackColor = Accent, uncheckedTrackColor = Surface2)
            )
        }
    }
}
