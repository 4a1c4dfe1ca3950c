/*
 * Tap handler that passes its unit to the show-on-map callback; when the callback is null, the tap
 * does nothing.
 */
package il.lansafen.field

import androidx.compose.ui.geometry.Offset

internal class NetRailShowOnMapTap(private val onShowOnMap: ((FieldUnit) -> Unit)?, private val u: FieldUnit) : (Offset) -> Unit {

    override fun invoke(offset: Offset) {
        if (onShowOnMap != null) {
            onShowOnMap.invoke(u)
        }
    }
}
