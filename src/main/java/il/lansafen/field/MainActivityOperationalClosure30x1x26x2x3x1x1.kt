/*
 * Suspending task that runs the geocode lookup for q with token on the IO dispatcher, then returns
 * to the caller's context to update shared Compose state. A null result shows a not-found banner;
 * otherwise navTo gets the result, addrOpen closes and full turns on.
 */
package il.lansafen.field

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MainActivityOperationalClosure30x1x26x2x3x1x1(
    private val q: String,
    private val token: String,
    private val addrBusy: MutableState<Boolean>,
    private val banner: MutableState<String>,
    private val navTo: MutableState<Triple<Double, Double, String>?>,
    private val addrOpen: MutableState<Boolean>,
    private val full: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val hit = withContext(Dispatchers.IO) { Api.geocode(token, q) }
        // Reset before the branch, so the busy flag clears on both hit and miss.
        addrBusy.value = false
        if (hit == null) banner.value = L.t(R.string.nav_addr_not_found, q)
        else {
            navTo.value = hit
            addrOpen.value = false
            full.value = true
        }
    }
}
