package il.lansafen.field

import java.net.InetAddress
import java.net.Socket
import javax.net.SocketFactory

// Socket factory that sets a 4 KB send buffer on every socket it creates; failures to set it are ignored.
internal object PttSocketFactory : SocketFactory() {
    /**
     * All socket creation is delegated to the platform default.
     */
    private val base = getDefault()
    /**
     * Setting the option can throw, for example on a closed socket. The OS may also round the
     * size. A small kernel buffer lets a slow link show up in the WebSocket queue that the mic
     * loop checks.
     */
    private fun tune(s: Socket): Socket { runCatching { s.sendBufferSize = PTT_TX_SNDBUF }; return s }
    override fun createSocket(): Socket = tune(base.createSocket())
    override fun createSocket(host: String, port: Int): Socket = tune(base.createSocket(host, port))
    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        tune(base.createSocket(host, port, localHost, localPort))
    override fun createSocket(host: InetAddress, port: Int): Socket =
        tune(base.createSocket(host, port))
    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        tune(base.createSocket(address, port, localAddress, localPort))
}
