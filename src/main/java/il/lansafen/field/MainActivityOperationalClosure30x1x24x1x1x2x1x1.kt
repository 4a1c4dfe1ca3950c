/*
 * Tap handler that clears the destination triple and the route together, so neither is left set
 * without the other; the offset is ignored.
 */
package il.lansafen.field

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class MainActivityOperationalClosure30x1x24x1x1x2x1x1(
    private val navTo: MutableState<Triple<Double, Double, String>?>,
    private val navRoute: MutableState<Route?>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        navTo.value = null; navRoute.value = null
    }
}
