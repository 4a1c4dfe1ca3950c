/*
 * Flips the channel overlay chip by passing the current chanOn value and the "overlay_channel" key
 * to overlayChooserToggleChip, whose callback stores the new value into chanOn.
 */
package il.lansafen.field

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/** Click handler of the channel overlay chip. */
internal class MainActivityOverlayChooserDialogClosure1x1x1x2(
    private val chanOn: MutableState<Boolean>,
    private val ctx: Context,
    private val prefs: SharedPreferences,
) : () -> Unit {
    override fun invoke() {
        overlayChooserToggleChip(
            ctx = ctx,
            prefs = prefs,
            pref = "overlay_channel",
            current = chanOn.value,
            flip = { chanOn.value = it },
        )
    }
}
