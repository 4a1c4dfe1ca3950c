/*
 * Tap handler that sets the banner text to an empty string; the tap position is ignored.
 */
package il.lansafen.field

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class MainActivityOperationalClosure30x1x15x2x1x1x1(
    private val banner: MutableState<String>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        banner.value = ""
    }
}
