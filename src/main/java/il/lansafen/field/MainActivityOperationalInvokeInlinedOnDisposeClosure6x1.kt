/*
 * Undoes a Compose DisposableEffect by removing the given lifecycle observer from its owner's
 * lifecycle when the effect leaves composition.
 */
package il.lansafen.field

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class MainActivityOperationalInvokeInlinedOnDisposeClosure6x1(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}
