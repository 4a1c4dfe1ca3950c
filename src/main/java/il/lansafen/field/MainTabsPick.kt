/*
 * Tap handler that reports its fixed tab index to the pick callback.
 */
package il.lansafen.field

import androidx.compose.ui.geometry.Offset

internal class MainTabsPick(private val onPick: (Int) -> Unit, private val i: Int) : (Offset) -> Unit {

    override fun invoke(offset: Offset) {
        onPick(i)
    }
}
