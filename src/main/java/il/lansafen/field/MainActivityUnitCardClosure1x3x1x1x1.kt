/*
 * Binds next at construction, so each tap calls go with that same value.
 */
package il.lansafen.field

import androidx.compose.ui.geometry.Offset

/** Tap handler: go to next. */
internal class MainActivityUnitCardClosure1x3x1x1x1(
    private val go: (String) -> Unit,
    private val next: String,
) : ((Offset) -> Unit) {
    /**
     * Where the tap landed has no effect.
     */
    override fun invoke(offset: Offset) {
        go(next)
    }
}
