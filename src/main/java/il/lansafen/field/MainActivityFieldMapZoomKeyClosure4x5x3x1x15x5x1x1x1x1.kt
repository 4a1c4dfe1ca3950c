/*
 * When enabled, steps a shared scale value by a fixed delta on each offset event (the offset
 * itself is ignored), clamps it, and saves the result to preferences.
 */
package il.lansafen.field

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class MainActivityFieldMapZoomKeyClosure4x5x3x1x15x5x1x1x1x1(
    private val enabled: Boolean,
    private val delta: Float,
    private val aboutPrefs: SharedPreferences,
    private val aboutScale: MutableState<Float>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        if (!enabled) return
        // For example, 1.9 plus a delta of 0.25 clamps to 2.0.
        aboutScale.value = (aboutScale.value + delta).coerceIn(0.8f, 2.0f)
        // The clamped value is saved, so the stored scale always matches the state.
        aboutPrefs.edit()
            .putFloat("about_scale", aboutScale.value)
            .apply()
    }
}
