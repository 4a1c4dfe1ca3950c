package il.lansafen.field

// Send buffer size (bytes) for PTT sockets.
private const val PTT_TX_SNDBUF = 4096
