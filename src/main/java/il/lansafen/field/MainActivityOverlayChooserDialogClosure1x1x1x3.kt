/*
 * Flips the on-air overlay chip by passing the current airOn value and the "overlay_onair" key to
 * overlayChooserToggleChip, whose callback stores the new value into airOn.
 */
package il.lansafen.field

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/** Click handler of the on-air overlay chip. */
internal class MainActivityOverlayChooserDialogClosure1x1x1x3(
    private val airOn: MutableState<Boolean>,
    private val ctx: Context,
    private val prefs: SharedPreferences,
) : () -> Unit {
    override fun invoke() {
        overlayChooserToggleChip(
            ctx = ctx,
            prefs = prefs,
            pref = "overlay_onair",
            current = airOn.value,
            flip = { airOn.value = it },
        )
    }
}
