package il.lansafen.field

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import org.osmdroid.views.MapView

/** Detaches the map view when the effect leaves composition; failures are ignored. */
class MainActivityFieldMapInvokeInlinedOnDisposeClosure1x1(private val disposableEffectScope: DisposableEffectScope,
    private val mapView: MapView) : DisposableEffectResult {
    override fun dispose() {
        runCatching { mapView.onDetach() }
    }
}
