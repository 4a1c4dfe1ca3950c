/*
 * Fetches device states for the token and feeds them to live.applyStates, wrapping any thrown
 * failure in the Result.
 */
package il.lansafen.field

import kotlinx.coroutines.CoroutineScope

internal class MainActivityOperationalClosure18x1(
    private val live: Live,
    private val token: String,
) : suspend (CoroutineScope) -> Result<Unit> {
    override suspend fun invoke(scope: CoroutineScope): Result<Unit> =
        runCatching { live.applyStates(Api.deviceStates(token)) }
}
