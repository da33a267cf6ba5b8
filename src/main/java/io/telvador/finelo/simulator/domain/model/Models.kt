/*
 * The simulator's data types: assets with their open positions, price ticks, orders and guides.
 * Asset, Position, AssetPrice and the guide content types decode from JSON. GuideCard and
 * GuideInfo are built from decoded GuideContent plus the request or type that asked for it.
 */
package io.telvador.finelo.simulator.domain.model

import kotlinx.serialization.Serializable

@Serializable
enum class AssetType { STOCK, CRYPTO, ETF, OTHER }

enum class OrderSide { BUY, SELL }

enum class PositionType { LONG, SHORT }

enum class GuideType { PORTFOLIO, ASSET, SEARCH }

@Serializable
data class Position(val id: String, val type: String, val quantity: Double, val openPrice: Double)

/**
 * symbol, name and price must be present in JSON. Every other field falls back to its default when
 * absent.
 */
@Serializable
data class Asset(
    val symbol: String,
    val name: String,
    val type: AssetType = AssetType.OTHER,
    val price: Double,
    val description: String = "",
    val iconUrl: String = "",
    val exchange: String = "",
    val positions: List<Position> = emptyList(),
)

/** One tick of the price stream. */
@Serializable
data class AssetPrice(val symbol: String, val price: Double, val buyPrice: Double, val sellPrice: Double)

@Serializable
data class GuideContent(val id: String, val title: String, val steps: List<String>)

@Serializable
data class Guide(val content: GuideContent)

data class GuideRequest(val type: GuideType, val symbol: String)

data class GuideCard(val guideId: String, val title: String, val symbol: String) {
    companion object {
        /**
         * The symbol comes from the request, not the content.
         */
        fun from(content: GuideContent, request: GuideRequest) = GuideCard(content.id, content.title, request.symbol)
    }
}

data class GuideInfo(val key: String, val title: String, val steps: List<String>) {
    companion object {
        /**
         * The key joins the lowercased type name with the id, so ASSET and "g1" give "asset_g1".
         */
        fun from(content: GuideContent, type: GuideType) = GuideInfo("${type.name.lowercase()}_${content.id}", content.title, content.steps)
    }
}
