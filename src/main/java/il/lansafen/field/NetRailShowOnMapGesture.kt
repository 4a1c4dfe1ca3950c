/*
 * Pointer-input block that waits for taps and, on each one, passes the given unit to the optional
 * show-on-map callback.
 */
package il.lansafen.field

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.netRailShowOnMapGesture(onShowOnMap: ((FieldUnit) -> Unit)?, u: FieldUnit) {
    detectTapGestures(onTap = NetRailShowOnMapTap(onShowOnMap, u))
}
