package il.lansafen.field

import android.location.LocationManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import kotlinx.coroutines.Job

/**
 * `onDispose` of the GPS DisposableEffect: stops the watchdog and
 * unregisters the location listener.
 */
class MainActivityOperationalInvokeInlinedOnDisposeClosure7x1(
    private val watchdog: Job,
    private val effect: DisposableEffectScope,
    private val lm: LocationManager?,
    private val listener: MainActivityOperationalListenerClosure7x1,
) : DisposableEffectResult {
    /**
     * Cancel the watchdog first; while it runs, its next pass could re-arm location updates after
     * the listener is removed.
     */
    override fun dispose() {
        watchdog.cancel()
        // A null manager means no listener is registered; any failure while unregistering is
        // swallowed.
        runCatching { lm?.removeUpdates(listener) }
    }
}
