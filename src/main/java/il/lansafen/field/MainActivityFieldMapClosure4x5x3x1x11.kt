/*
 * A pointer-input handler that inverts a shared boolean state on each tap and saves the new value
 * to SharedPreferences.
 */
package il.lansafen.field

import android.content.SharedPreferences
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/** Flip + persist the "hide my own pin" preference on tap. */
internal class MainActivityFieldMapClosure4x5x3x1x11(
    private val uiPrefs: SharedPreferences,
    private val hideSelfPin: MutableState<Boolean>,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // Flipping before saving stores the new value; apply() commits the edit asynchronously.
        scope.detectTapGestures(onTap = { hideSelfPin.value = !hideSelfPin.value; uiPrefs.edit().putBoolean("hide_self_pin", hideSelfPin.value).apply() })
    }
}
