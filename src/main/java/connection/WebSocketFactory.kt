/*
 * Opens the price stream socket for a set of symbols.
 */
package connection

import network.SocketClient
import socket.SocketConfig
import websocket.WebSocketSession

object WebSocketFactory {
    /**
     * Joins the symbols with commas, for example ["ABC", "XYZ"] gives "prices?symbols=ABC,XYZ".
     * Updates go to config.listener.
     */
    fun connect(client: SocketClient, config: SocketConfig): WebSocketSession =
        client.open("prices?symbols=${config.symbols.joinToString(",")}", config.listener)
}
