/*
 * A no-argument callback that launches sendSos in the held coroutine scope; the State holders are
 * passed unread, so sendSos sees their values when it runs.
 */
package il.lansafen.field

import android.content.Context
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MainActivityOperationalClosure16x1(
    private val sosScope: CoroutineScope,
    private val ctx: Context,
    private val sosTok: State<String>,
    private val sosSeat: State<String>,
    private val sosWho: State<String>,
    private val sosFix: State<Pair<Double, Double>?>,
) : () -> Unit {
    override fun invoke() { sosScope.launch { sendSos(ctx, sosTok, sosSeat, sosWho, sosFix) } }
}
