/*
 * Pointer-input block that waits for taps and starts a direct call to the given member on each
 * one.
 */
package il.lansafen.field

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.netRailCallGesture(ptt: PttClient, m: PttClient.Member) {
    detectTapGestures(onTap = NetRailCallTap(ptt, m))
}
