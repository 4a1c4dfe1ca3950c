/*
 * Tap handler that flips the biometric switch state and copies the new value into the credentials'
 * biometric flag, so both stay equal.
 */
package il.lansafen.field

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class ScreenToggleBio(private val creds: Creds, private val bio: MutableState<Boolean>) : (Offset) -> Unit {

    override fun invoke(offset: Offset) {
        bio.value = !bio.value
        creds.biometric = bio.value
    }
}
