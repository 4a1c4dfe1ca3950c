/*
 * A no-argument callback that closes the channel picker by clearing its shared open flag.
 */
package il.lansafen.field

import androidx.compose.runtime.MutableState

/** Dismisses the channel picker. */
internal class MainActivityForcesRailClosure1x2x2x1x2x2x1(
    private val menuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
    }
}
