package il.lansafen.field

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

// A tap opens the channel picker, but only when there is more than one channel to pick from.
internal class MainActivityPttBarClosure1x4x1x1(
    private val channels: List<Api.Chan>,
    private val picking: MutableState<Boolean>,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        scope.detectTapGestures(onTap = {
            if (channels.size > 1) picking.value = true
        })
    }
}
