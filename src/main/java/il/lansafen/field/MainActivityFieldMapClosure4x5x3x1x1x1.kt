/*
 * On each tap, reports its fixed layer through the callback, then switches the map's tile source
 * to match.
 */
package il.lansafen.field

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import org.osmdroid.views.MapView

/** Switches the map to the tapped layer. */
internal class MainActivityFieldMapClosure4x5x3x1x1x1(
    private val onLayer: (MapLayer) -> Unit,
    private val layer: MapLayer,
    private val mapView: MapView,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // invalidate() requests a redraw so the new tile source is shown.
        scope.detectTapGestures(onTap = { onLayer(layer); mapView.setTileSource(tileSource(layer)); mapView.invalidate() })
    }
}
