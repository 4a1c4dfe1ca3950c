/*
 * Suspending task that waits 2.5 seconds, then resets the client's DENIED state to READY.
 */
package il.lansafen.field

import kotlinx.coroutines.CoroutineScope

/** 'denied' flashes briefly, then falls back to ready. */
internal class PttClientListenerOnMessageClosure4(
    private val client: PttClient,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        kotlinx.coroutines.delay(2500)
        // Only DENIED is reset, so any newer state set during the delay stays.
        if (client.state.value == PttClient.State.DENIED) client.state.value = PttClient.State.READY
    }
}
