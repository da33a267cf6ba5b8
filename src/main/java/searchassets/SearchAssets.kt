/*
 * State, actions, effects and background jobs of the asset search screen. Each SearchWork subclass
 * is a suspend function of a coroutine scope. It holds the view model, reaches into its
 * repositories and writes results into the UI state through updateState. The asset rows come from
 * combining the repository's asset and price flows, while a separate job forwards streamed prices
 * to the repository. The clear-filters job resets the repository's filters before it resets the
 * state.
 */
package searchassets

import details.AssetDetails
import guide.GuideSelection
import io.telvador.finelo.simulator.presentation.screen.search.SearchAssetsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import model.AssetType
import model.AssetTypeFilter
import model.GuideFilter

data class AssetItem(val id: String, val market: String, val symbol: String, val name: String, val price: String)

data class SearchAssetsUiState(
    val query: String = "",
    val category: AssetType? = null,
    val assets: List<AssetItem> = emptyList(),
    val selectedGuide: GuideSelection? = null,
    val country: String? = null,
    val isGuideHintShown: Boolean = false,
)

sealed interface SearchAction
data object ResetAction : SearchAction
data class SearchQueryAction(val query: String) : SearchAction
data class SetCategoryAction(val category: AssetType) : SearchAction
data class ShowAssetDetailsAction(val asset: AssetItem) : SearchAction
data object EndSessionAction : SearchAction
data object RefreshAction : SearchAction
data object ClearFiltersAction : SearchAction
data object OpenGuideAction : SearchAction
data class SelectAssetAction(val asset: AssetItem, val assetId: String) : SearchAction

data object NoOpEffect
data class ShowAssetDetailsEffect(val details: AssetDetails)
data class OpenGuideEffect(val guide: GuideSelection)
data class AssetSelectedEffect(val asset: AssetItem)

/** The search screen's long-running work, each started with `launch(block = ...)`. */
abstract class SearchWork(protected val vm: SearchAssetsViewModel) : suspend (CoroutineScope) -> Unit

/**
 * Loads the assets once and ignores any failure, then collects for as long as it runs. Any change
 * to the asset list or the prices rebuilds every row, each asset mapped with its price, or null
 * when none has arrived.
 */
class ObserveAssetsCoroutine(vm: SearchAssetsViewModel) : SearchWork(vm) {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching { vm.assetsRepository.loadAssets() }
        combine(vm.assetsRepository.assets, vm.assetsRepository.prices) { assets, prices ->
            assets.map { vm.assetMapper.map(it, prices[it.symbol]) }
        }.collect { rows -> vm.updateState { copy(assets = rows) } }
    }
}

class ObservePricesCoroutine(vm: SearchAssetsViewModel) : SearchWork(vm) {
    override suspend fun invoke(scope: CoroutineScope) {
        // Does nothing when the view model has no price session; otherwise it passes each streamed
        // price to the repository's onPrice.
        vm.priceSession?.prices?.collect { vm.assetsRepository.onPrice(it) }
    }
}

class ObserveGeoCoroutine(vm: SearchAssetsViewModel) : SearchWork(vm) {
    override suspend fun invoke(scope: CoroutineScope) {
        val country = vm.geoRepository.loadCountry()
        vm.updateState { copy(country = country) }
    }
}

class ObserveGuidesCoroutine(vm: SearchAssetsViewModel) : SearchWork(vm) {
    override suspend fun invoke(scope: CoroutineScope) = vm.loadGuideSelection(GuideFilter.SEARCH)
}

class ObservePreferencesCoroutine(vm: SearchAssetsViewModel) : SearchWork(vm) {
    override suspend fun invoke(scope: CoroutineScope) {
        // The hint flag is keyed by the filter's enum name, so the key read here is "SEARCH".
        val shown = vm.appPreferencesRepository.isGuideShown(GuideFilter.SEARCH.name)
        vm.updateState { copy(isGuideHintShown = shown) }
    }
}

class RefreshCoroutine(vm: SearchAssetsViewModel) : SearchWork(vm) {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching { vm.assetsRepository.loadAssets() }
    }
}

class ClearFiltersCoroutine(vm: SearchAssetsViewModel) : SearchWork(vm) {
    override suspend fun invoke(scope: CoroutineScope) {
        // The filters are reset and applied in the repository first, then the state's query and
        // category are cleared, so the shown filters match the list.
        vm.assetsRepository.query = ""
        vm.assetsRepository.assetTypeFilter = AssetTypeFilter.ALL
        vm.assetsRepository.applyFilters()
        vm.updateState { copy(query = "", category = null) }
    }
}

class LoadAssetCoroutine(vm: SearchAssetsViewModel, private val assetId: String) : SearchWork(vm) {
    override suspend fun invoke(scope: CoroutineScope) {
        // If the load fails or yields null, the job returns and nothing is tracked; only a loaded
        // asset's symbol is reported.
        val asset = runCatching { vm.assetsRepository.loadAsset(assetId) }.getOrNull() ?: return
        vm.simulatorAnalyticsManager.trackAssetSelected(asset.symbol)
    }
}
