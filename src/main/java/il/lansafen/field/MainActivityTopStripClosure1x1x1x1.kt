package il.lansafen.field

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.withTimeoutOrNull

// An SOS must be hard to fire by accident: it is sent only once the press has been held for
// 1.5 seconds. Releasing earlier just shows a hint.
internal class MainActivityTopStripClosure1x1x1x1(
    private val fire: () -> Unit,
    private val context: Context,
    private val sosHolding: MutableState<Boolean>,
) : suspend (PressGestureScope, Offset) -> Unit {
    override suspend fun invoke(scope: PressGestureScope, offset: Offset) {
        sosHolding.value = true
        val held = withTimeoutOrNull(1500L) { scope.tryAwaitRelease() }
        sosHolding.value = false
        if (held == null) fire()
        else Toast.makeText(
            context,
            L.t(R.string.sos_hold_hint),
            Toast.LENGTH_SHORT
        ).show()
    }
}
