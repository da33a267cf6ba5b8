package websocket

import io.telvador.finelo.simulator.domain.model.AssetPrice
import kotlinx.coroutines.flow.SharedFlow
import okhttp3.WebSocket

/** One open price stream: the prices it brings, until it is closed. */
class WebSocketSession(private val socket: WebSocket, val prices: SharedFlow<AssetPrice>) {
    /**
     * Passes code and reason to OkHttp's close, which expects a WebSocket close code such as 1000.
     */
    fun close(code: Int, reason: String) = socket.close(code, reason)
}
