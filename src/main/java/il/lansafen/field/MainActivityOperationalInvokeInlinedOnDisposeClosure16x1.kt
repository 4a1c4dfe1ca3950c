/*
 * Disposal clears PttKeys.raiseSos, dropping whatever SOS handler it held.
 */
package il.lansafen.field

import androidx.compose.runtime.DisposableEffectResult

class MainActivityOperationalInvokeInlinedOnDisposeClosure16x1 : DisposableEffectResult { override fun dispose() { PttKeys.raiseSos = null } }
