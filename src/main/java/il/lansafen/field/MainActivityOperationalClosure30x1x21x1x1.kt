/*
 * Tap handler that clears trackId to null; the tap position plays no part.
 */
package il.lansafen.field

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class MainActivityOperationalClosure30x1x21x1x1(
    private val trackId: MutableState<String?>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        trackId.value = null
    }
}
