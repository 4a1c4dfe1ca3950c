/*
 * Tap handler that ignores the offset and passes its stored abs to onOpen.
 */
package il.lansafen.field

import androidx.compose.ui.geometry.Offset

internal class MainActivityEventPhotoClosure2x1x1(private val onOpen: (String) -> Unit, private val abs: String) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        onOpen(abs)
    }
}
