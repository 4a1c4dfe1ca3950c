/*
 * Stops the given Live instance when the effect returning this result is disposed.
 */
package il.lansafen.field

import androidx.compose.runtime.DisposableEffectResult

class MainActivityOperationalInvokeInlinedOnDisposeClosure19x1(private val live: Live) : DisposableEffectResult { override fun dispose() { live.stop() } }
