package socket

import network.SocketClient
import prices.PriceSocketListener
import websocket.WebSocketSession

/** Which prices a stream asks for, and who hears them. */
class SocketConfig(val symbols: List<String> = emptyList()) {
    /**
     * Set after construction; while null, nobody hears the prices.
     */
    var listener: PriceSocketListener? = null
}

/** Opens the stream of every price the user holds. */
fun connect(client: SocketClient, listener: PriceSocketListener): WebSocketSession = client.open("prices", listener)
