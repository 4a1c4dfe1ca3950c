package il.lansafen.field

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

/** Holds push-to-talk for as long as the press lasts, unless locked or not ready. */
internal class MainActivityPttBarClosure1x3x1x1(
    private val ready: Boolean,
    private val ptt: PttClient,
    private val locked: State<Boolean>
) : suspend (PressGestureScope, Offset) -> Unit {

    override suspend fun invoke(scope: PressGestureScope, offset: Offset) {
        // The lock is checked only at press start; locking mid-press does not end talk.
        if (locked.value || !ready) return
        ptt.pressStart()
        // finally ends the press even when the gesture is cancelled, so talk never stays stuck on.
        try { scope.tryAwaitRelease() } finally { ptt.pressEnd() }
    }
}
