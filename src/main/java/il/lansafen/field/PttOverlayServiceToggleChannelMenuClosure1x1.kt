package il.lansafen.field

// Switches to another channel; picking the current one while in a call hangs up instead.
internal class PttOverlayServiceToggleChannelMenuClosure1x1(private val ch: Api.Chan, private val cur: String, private val live: PttClient?, private val inCall: Boolean) : () -> Unit {
    override fun invoke() {
        if (ch.key != cur) { if (ch.foreign) live?.connectIn(ch.host!!, ch.slug) else live?.connect(ch.slug) }
        else if (inCall) live?.hangUp()
    }
}
