/*
 * Callable that clears the shared picking flag by setting picking.value to false on each
 * invocation.
 */
package il.lansafen.field

import androidx.compose.runtime.MutableState

internal class MainActivityPttBarClosure1x4x1x3x1(
    private val picking: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        picking.value = false
    }
}
