/*
 * Two backend calls for the simulator, neither keeping state: a new price socket for each call,
 * and a banner that comes back null on any failure.
 */
package remote

import io.telvador.finelo.app.BackendClient
import kotlinx.serialization.Serializable
import network.SocketClient
import websocket.WebSocketSession

@Serializable
data class Banner(val title: String, val link: String)

/** The simulator's backend: one asset's price stream and the lead-generation banner. */
class SimulatorClient(private val backend: BackendClient, private val socketClient: SocketClient) {
    fun openSocket(symbol: String): WebSocketSession = socketClient.open("prices?symbols=$symbol")

    suspend fun getBanner(): Banner? = runCatching { backend.get<Banner>("banner") }.getOrNull()
}
