/*
 * Serializable navigation arguments for the trading screens: an asset's identity, a lesson for
 * brokerage, an order's price, balance and asset, and a finished order's side, quantity and total.
 */
package trading

import io.telvador.finelo.simulator.domain.model.AssetType
import io.telvador.finelo.simulator.domain.model.OrderSide
import kotlinx.serialization.Serializable

@Serializable
data class AssetDetails(val symbol: String, val name: String)

@Serializable
data class BrokerageArgs(val lessonId: Long)

@Serializable
data class OrderArgs(
    val price: Double,
    val balance: Double,
    val type: AssetType,
    val side: OrderSide,
    val symbol: String,
    val name: String,
    val iconUrl: String,
    val exchange: String,
)

@Serializable
data class OrderCompleteArgs(val symbol: String, val side: OrderSide, val quantity: Double, val total: Double)
