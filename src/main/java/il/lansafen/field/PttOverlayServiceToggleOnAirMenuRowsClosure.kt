/*
 * Callback that hangs up the given push-to-talk client when invoked.
 */
package il.lansafen.field

internal class PttOverlayServiceToggleOnAirMenuRowsClosure(private val live: PttClient) : () -> Unit {
    override fun invoke() { live.hangUp() }
}
