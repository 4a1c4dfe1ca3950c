package il.lansafen.field

import androidx.compose.runtime.MutableState

/** Live volume change: mirror it into the live PTT client. */
internal class MainActivityTopStripClosure1x2x4x4x1x1(
    private val volState: MutableState<Float>,
) : ((Float) -> Unit) {
    override fun invoke(f: Float) {
        volState.value = f
        PttKeys.live?.volume?.value = f
    }
}
