/*
 * Keeps the simulator's market assets and live prices as state flows, and adapts guide lookups
 * into suspend function objects. loadAssets fetches the full list once into all. applyFilters then
 * derives the visible assets from it using query and assetTypeFilter, so callers must call
 * applyFilters again after changing either one. onPrice merges each socket price into the prices
 * map by symbol. The two guide classes map a GuideFilter to a GuideType and convert the core
 * Result into the domain Result.
 */
package assets

import lesson.LessonRepository
import domain.Result
import io.telvador.finelo.app.BackendClient
import io.telvador.finelo.core.domain.Result.Error
import io.telvador.finelo.core.domain.Result.Success
import io.telvador.finelo.simulator.domain.model.Asset
import io.telvador.finelo.simulator.domain.model.AssetPrice
import io.telvador.finelo.simulator.domain.model.Guide
import io.telvador.finelo.simulator.domain.model.GuideType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import model.AssetTypeFilter
import model.GuideFilter
import prices.PriceSocketListener
import socket.SocketConfig

@Serializable
data class MarketAsset(val id: String, val symbol: String, val name: String, val category: String, val market: String, val price: Double)

/** The simulator's tradable assets, filtered by the search query and type, with their live prices. */
class AssetsRepository(private val backend: BackendClient) : PriceSocketListener {
    private var all: List<MarketAsset> = emptyList()
    private val _assets = MutableStateFlow<List<MarketAsset>>(emptyList())
    private val _prices = MutableStateFlow<Map<String, AssetPrice>>(emptyMap())
    val assets: StateFlow<List<MarketAsset>> = _assets
    val prices: StateFlow<Map<String, AssetPrice>> = _prices

    val socketConfig: Any = SocketConfig()
    var query: String = ""
    var assetTypeFilter: AssetTypeFilter = AssetTypeFilter.ALL

    suspend fun loadAssets() {
        all = backend.get("assets")
        applyFilters()
    }

    /**
     * A category must equal the filter's enum name unless the filter is ALL. The query matches the
     * symbol or the name ignoring case, so "aapl" matches a symbol "AAPL".
     */
    fun applyFilters() {
        _assets.value = all.filter {
            (assetTypeFilter == AssetTypeFilter.ALL || it.category == assetTypeFilter.name) &&
                (it.symbol.contains(query, true) || it.name.contains(query, true))
        }
    }

    override fun onPrice(price: AssetPrice) {
        // Builds a new map, so the StateFlow sees a changed value. A later price for the same
        // symbol replaces the earlier one.
        _prices.value = _prices.value + (price.symbol to price)
    }

    /**
     * The id is looked up in the loaded list, so loadAssets must have run first. first throws
     * NoSuchElementException when no asset has that id.
     */
    suspend fun loadAsset(assetId: String): Asset = backend.get("assets/one?symbol=${all.first { it.id == assetId }.symbol}")
}

/**
 * SEARCH maps to GuideType.SEARCH, and every other filter maps to ASSET.
 */
private fun GuideFilter.type() = if (this == GuideFilter.SEARCH) GuideType.SEARCH else GuideType.ASSET

/**
 * Rewraps the core Result as the domain Result, keeping the data on success or the cause on error.
 */
private fun <T> io.telvador.finelo.core.domain.Result<T>.plain(): Result<T> = when (this) {
    is Success -> Result.Success(data)
    is Error -> Result.Error(cause)
}

/**
 * Reports whether the guide for the filter's type was shown. The scope it is invoked with is not
 * read.
 */
class IsGuideSavedCoroutine(private val guides: LessonRepository, private val filter: GuideFilter) : suspend (CoroutineScope) -> Result<Boolean> {
    override suspend fun invoke(scope: CoroutineScope) = guides.isGuideShown(filter.type()).plain()
}

class FetchGuideCoroutine(private val guides: LessonRepository, private val filter: GuideFilter) : suspend (CoroutineScope) -> Result<Guide> {
    override suspend fun invoke(scope: CoroutineScope) = guides.getGuide(filter.type()).plain()
}
