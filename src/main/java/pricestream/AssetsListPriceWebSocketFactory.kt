package pricestream

import network.SocketClient
import socket.SocketConfig

/** What the asset lists need to open their price stream. */
class AssetsListPriceWebSocketFactory(val client: SocketClient, val config: SocketConfig)
