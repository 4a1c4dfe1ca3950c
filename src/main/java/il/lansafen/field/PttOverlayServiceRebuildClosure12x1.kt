package il.lansafen.field

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

// Hides the chips 5 s after the flag turns true; shows them again at once when it turns false.
internal class PttOverlayServiceRebuildClosure12x1(private val service: PttOverlayService, private val scope: CoroutineScope) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        service.hideJob?.cancel()
        service.hideJob = null
        if (value) service.hideJob = scope.launch { delay(5_000); service.setChipsVisible(false) }
        else service.setChipsVisible(true)
    }
}
