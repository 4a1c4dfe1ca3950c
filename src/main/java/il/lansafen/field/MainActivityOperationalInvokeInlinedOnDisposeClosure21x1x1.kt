package il.lansafen.field

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Disconnects the PTT client when the effect leaves the composition. */
class MainActivityOperationalInvokeInlinedOnDisposeClosure21x1x1(
    private val ptt: MutableState<PttClient?>
) : DisposableEffectResult {
    override fun dispose() {
        // No-op while the state holds no client.
        ptt.value?.disconnect()
    }
}
