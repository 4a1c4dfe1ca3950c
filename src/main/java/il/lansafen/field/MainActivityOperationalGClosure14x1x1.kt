/*
 * Looks up the guest context for the token, id and channel host, yielding null instead of throwing
 * on any failure.
 */
package il.lansafen.field

import kotlinx.coroutines.CoroutineScope

internal class MainActivityOperationalGClosure14x1x1(
    private val token: String,
    private val id: String,
    private val chanHost: String,
) : suspend (CoroutineScope) -> Api.GuestContext? {
    override suspend fun invoke(scope: CoroutineScope): Api.GuestContext? =
        runCatching { Api.guestContext(token, id, chanHost) }.getOrNull()
}
