package il.lansafen.field

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

// Press gestures on the PTT bar are handed to the PTT press handler.
internal class MainActivityPttBarClosure1x3x1(
    private val ready: Boolean,
    private val ptt: PttClient,
    private val locked: State<Boolean>,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        scope.detectTapGestures(onPress = MainActivityPttBarClosure1x3x1x1(ready, ptt, locked))
    }
}
