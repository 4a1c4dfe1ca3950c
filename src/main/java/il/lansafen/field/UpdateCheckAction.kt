/*
 * Serves as a no-argument callback that checks, off the main thread, whether Updater offers a
 * build newer than the installed one for this tenant's seat, downloading it if so and only logging
 * failures.
 */
package il.lansafen.field

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Checks for a newer app version and downloads it when one is offered. */
internal class UpdateCheckAction(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val tenant: String,
    private val username: String,
) : () -> Unit {
    override fun invoke() {
        scope.launch(Dispatchers.IO) {
            runCatching {
                val code = ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode.toInt()
                // A null check result skips the download.
                Updater.check(code, tenant, seatDeviceId(tenant, username))?.let { Updater.download(ctx, it) }
            }.onFailure { Log.w("Hamal360Field", "push update failed", it) }
        }
    }
}
