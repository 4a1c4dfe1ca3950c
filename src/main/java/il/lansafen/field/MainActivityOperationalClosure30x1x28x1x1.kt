/*
 * A single shared tap handler with an empty body, so taps change no state.
 */
package il.lansafen.field

import androidx.compose.ui.geometry.Offset

internal object MainActivityOperationalClosure30x1x28x1x1 : (Offset) -> Unit {
    override fun invoke(offset: Offset) {}
}
