package pathway

import io.telvador.finelo.app.BackendClient
import io.telvador.finelo.simulator.domain.model.Asset
import kotlinx.serialization.Serializable
import trading.OrderArgs
import java.math.BigDecimal

@Serializable
data class PathwaySummary(val id: Long, val title: String, val progress: Int)

@Serializable
data class OrderRequest(val symbol: String, val side: String, val total: Double, val price: Double)

/** The learning pathways on the backend. */
class PathwayRepository(private val backend: BackendClient) {
    /** The asset an order is for, as the backend has it now. */
    suspend fun observeAsset(args: OrderArgs): Asset = backend.get("assets/one?symbol=${args.symbol}")

    suspend fun placeOrder(args: OrderArgs, isBuy: Boolean, total: BigDecimal): Unit =
        backend.post("orders", OrderRequest(args.symbol, if (isBuy) "BUY" else "SELL", total.toDouble(), args.price))

    suspend fun getPathways(): List<PathwaySummary> = backend.get("pathways")
}
