/*
 * Starts a direct call to one member; does nothing when the client is null.
 */
package il.lansafen.field

internal class PttOverlayServiceToggleOnAirMenuRowsClosure2x1(private val live: PttClient?, private val member: PttClient.Member) : () -> Unit {
    override fun invoke() { live?.callDirect(member) }
}
