/*
 * Opens a backend WebSocket at a path and decodes each text message into an AssetPrice. Each price
 * goes first to the optional listener, then into a shared flow. The returned session pairs the
 * socket with that flow.
 */
package network

import io.telvador.finelo.app.BackendClient
import io.telvador.finelo.simulator.domain.model.AssetPrice
import kotlinx.coroutines.flow.MutableSharedFlow
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import prices.PriceSocketListener
import websocket.WebSocketSession

/** Opens the backend's price streams: each message is one [AssetPrice] as JSON. */
class SocketClient(private val backend: BackendClient) {
    fun open(path: String, listener: PriceSocketListener? = null): WebSocketSession {
        // replay = 1 gives a new collector the latest price at once. tryEmit never suspends inside
        // the socket callback; when the 64-slot buffer is full it returns false and that price is
        // skipped.
        val prices = MutableSharedFlow<AssetPrice>(replay = 1, extraBufferCapacity = 64)
        val socket = backend.openSocket(path, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // A message that is not a valid AssetPrice throws here, before the listener or the
                // flow sees it.
                val price = backend.json.decodeFromString(AssetPrice.serializer(), text)
                listener?.onPrice(price)
                prices.tryEmit(price)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = Unit
        })
        return WebSocketSession(socket, prices)
    }
}
