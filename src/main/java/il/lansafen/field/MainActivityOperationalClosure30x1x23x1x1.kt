/*
 * Press handler for the SOS control: it marks sosRound as pressed and waits up to 1.5 seconds for
 * release. A full hold raises SOS, and an earlier release shows a hint toast.
 */
package il.lansafen.field

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.withTimeoutOrNull

internal class MainActivityOperationalClosure30x1x23x1x1(
    private val sosCtx: Context,
    private val sosRound: MutableState<Boolean>,
) : suspend (PressGestureScope, Offset) -> Unit {
    override suspend fun invoke(scope: PressGestureScope, offset: Offset) {
        sosRound.value = true
        val held = withTimeoutOrNull(1500L) { scope.tryAwaitRelease() }  // null = held 1.5 s
        // Reset before branching, so the pressed state turns off after both a full hold and an
        // early release.
        sosRound.value = false
        // If no raiseSos handler is set, a full hold does nothing.
        if (held == null) PttKeys.raiseSos?.invoke()
        else Toast.makeText(sosCtx, L.t(R.string.sos_hold_hint), Toast.LENGTH_SHORT).show()
    }
}
