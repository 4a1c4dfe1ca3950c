/*
 * Raises an SOS on the IO dispatcher with the current token, seat, name and fix, then shows a long
 * toast saying whether it succeeded.
 */
package il.lansafen.field

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendSos(
    ctx: Context,
    sosTok: State<String>,
    sosSeat: State<String>,
    sosWho: State<String>,
    sosFix: State<Pair<Double, Double>?>,
) {
    // Any exception from raiseSos becomes ok = false instead of propagating.
    val ok = withContext(Dispatchers.IO) {
        runCatching {
            Api.raiseSos(
                sosTok.value, sosSeat.value, sosWho.value, sosFix.value?.first, sosFix.value?.second,
                L.t(R.string.sos_message, humanName(sosWho.value)),
            )
        }.isSuccess
    }
    // This runs after withContext returns, back on the caller's dispatcher.
    Toast.makeText(
        ctx,
        L.t(if (ok) R.string.sos_sent else R.string.sos_failed),
        Toast.LENGTH_LONG,
    ).show()
}
