/*
 * Tap handler that resets the UI scale: each tap sets UiScale to 1 and saves 1 under "ui_scale".
 */
package il.lansafen.field

import android.content.SharedPreferences
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal class MainActivityFieldMapClosure4x5x3x1x14x5x1x2(
    private val dispPrefs: SharedPreferences,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // apply saves the value in memory at once and writes it to disk in the background.
        scope.detectTapGestures(onTap = {
            UiScale.value = 1f
            dispPrefs.edit().putFloat("ui_scale", 1f).apply()
        })
    }
}
