/*
 * Writes the volume held in a Compose state into shared preferences each time this no-argument
 * callback runs.
 */
package il.lansafen.field

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/** Persist the current volume. */
internal class MainActivityTopStripClosure1x2x4x4x2(
    private val prefs: SharedPreferences,
    private val volState: MutableState<Float>,
) : (() -> Unit) {
    override fun invoke() {
        // The state is read at call time, and apply() saves it without blocking the caller.
        prefs.edit().putFloat("app_volume", volState.value).apply()
    }
}
