// Starts the stand-ins for the dispatch server and the PTT relay, which can't be had, and points the app at them.
package stubs

/**
 * One pair of stand-ins per JVM (per class loader under Robolectric): the dispatch server and the relay, the
 * relay checking room tokens against the server's grants, the server handing out the relay's address. Sets the
 * System property "hamal360.base" that `Api.BASE` reads once, so call [start] before anything touches `Api`.
 */
object Stands {
    class Running(val dispatch: DispatchStub, val relay: RelayStub, val base: String, val relayWs: String)

    private var running: Running? = null

    @Synchronized fun start(): Running = running ?: run {
        val dispatch = DispatchStub()
        val base = dispatch.start()
        val relay = RelayStub { dispatch.roomGrant(it) }
        val ws = relay.start()
        dispatch.relayWs = ws
        System.setProperty("hamal360.base", base)
        Runtime.getRuntime().addShutdownHook(Thread { runCatching { relay.stop() }; runCatching { dispatch.stop() } })
        Running(dispatch, relay, base, ws).also { running = it }
    }
}
