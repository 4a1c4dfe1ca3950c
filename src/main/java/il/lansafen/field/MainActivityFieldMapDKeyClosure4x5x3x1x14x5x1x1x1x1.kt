/*
 * Tap handler that, when enabled, steps the shared UI scale by a fixed delta and saves it.
 */
package il.lansafen.field

import android.content.SharedPreferences
import androidx.compose.ui.geometry.Offset

internal class MainActivityFieldMapDKeyClosure4x5x3x1x14x5x1x1x1x1(
    private val on: Boolean,
    private val delta: Float,
    private val dispPrefs: SharedPreferences,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        if (!on) return
        // Clamping holds the scale at MIN or MAX, so taps past a bound change nothing.
        UiScale.value = (UiScale.value + delta).coerceIn(UiScale.MIN, UiScale.MAX)
        // apply() writes asynchronously.
        dispPrefs.edit().putFloat("ui_scale", UiScale.value).apply()
    }
}
