/*
 * Flips the PTT overlay chip by passing the current pttOn value and the "ptt_overlay" key to
 * overlayChooserToggleChip, whose callback writes the new value back into pttOn.
 */
package il.lansafen.field

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/** Click handler of the PTT overlay chip. */
internal class MainActivityOverlayChooserDialogClosure1x1x1x1(
    private val pttOn: MutableState<Boolean>,
    private val ctx: Context,
    private val prefs: SharedPreferences,
) : () -> Unit {
    override fun invoke() {
        overlayChooserToggleChip(
            ctx = ctx,
            prefs = prefs,
            pref = "ptt_overlay",
            current = pttOn.value,
            flip = { pttOn.value = it },
        )
    }
}
