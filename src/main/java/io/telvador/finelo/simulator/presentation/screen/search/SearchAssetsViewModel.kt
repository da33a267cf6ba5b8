/*
 * Backs an asset search screen. User actions arrive through onAction, which either updates the UI
 * state with sendEvent, pushes query and type filters into the assets repository, or emits one-off
 * effects for the screen. Four observer coroutines start when the view model is built, and price
 * updates come from a web socket session that startPriceSession opens and EndSessionAction
 * replaces. loadGuideSelection checks whether a guide is already saved before it fetches one and
 * stores the selection in the state.
 */
package io.telvador.finelo.simulator.presentation.screen.search

import analytics.SimulatorAnalyticsManager
import preferences.AppPreferencesRepository
import appdata.GeoRepository
import assets.AssetsRepository
import assets.FetchGuideCoroutine
import assets.IsGuideSavedCoroutine
import base.BaseViewModel
import lesson.LessonRepository
import connection.WebSocketFactory
import details.AssetDetails
import domain.Result
import mapper.AssetMapper
import model.AssetType
import model.AssetTypeFilter
import io.telvador.finelo.simulator.domain.model.Guide
import model.GuideFilter
import guide.GuideSelection
import pricestream.AssetsListPriceWebSocketFactory
import profile.ProfileRepository
import searchassets.AssetSelectedEffect
import searchassets.ClearFiltersAction
import searchassets.ClearFiltersCoroutine
import searchassets.EndSessionAction
import searchassets.LoadAssetCoroutine
import searchassets.NoOpEffect
import searchassets.ObserveAssetsCoroutine
import searchassets.ObserveGeoCoroutine
import searchassets.ObserveGuidesCoroutine
import searchassets.ObservePreferencesCoroutine
import searchassets.ObservePricesCoroutine
import searchassets.OpenGuideAction
import searchassets.OpenGuideEffect
import searchassets.RefreshAction
import searchassets.RefreshCoroutine
import searchassets.ResetAction
import searchassets.SearchAction
import searchassets.SearchAssetsUiState
import searchassets.SearchQueryAction
import searchassets.SelectAssetAction
import searchassets.SetCategoryAction
import searchassets.ShowAssetDetailsAction
import searchassets.ShowAssetDetailsEffect
import socket.SocketConfig
import websocket.WebSocketSession
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.DecimalFormat

class SearchAssetsViewModel(
    val assetsListPriceWebSocketFactory: AssetsListPriceWebSocketFactory,
    val profileRepository: ProfileRepository,
    val assetsRepository: AssetsRepository,
    val geoRepository: GeoRepository,
    val guidesRepository: LessonRepository,
    val simulatorAnalyticsManager: SimulatorAnalyticsManager,
    val appPreferencesRepository: AppPreferencesRepository,
    val assetMapper: AssetMapper,
    val numberFormatter: DecimalFormat,
) : BaseViewModel<SearchAssetsUiState>(SearchAssetsUiState()) {

    /**
     * Null until startPriceSession connects. EndSessionAction closes the session and resets this
     * to null before it reconnects.
     */
    var priceSession: WebSocketSession? = null

    /**
     * These observers run in viewModelScope, so they are cancelled when the view model is cleared.
     */
    init {
        viewModelScope.launch(block = ObserveAssetsCoroutine(this))
        viewModelScope.launch(block = ObserveGeoCoroutine(this))
        viewModelScope.launch(block = ObserveGuidesCoroutine(this))
        viewModelScope.launch(block = ObservePreferencesCoroutine(this))
    }

    /**
     * Both repository calls run on the repository's executor, cast to a CoroutineDispatcher. Any
     * Error returns silently and leaves selectedGuide unchanged.
     */
    suspend fun loadGuideSelection(filter: GuideFilter) {
        val savedResult = withContext(
            guidesRepository.executor as CoroutineDispatcher,
            IsGuideSavedCoroutine(guidesRepository, filter)
        )

        if (savedResult is Result.Error) return

        // Only Error is ruled out above, so this cast assumes the result is a Success.
        val isSaved = (savedResult as Result.Success<Boolean>).value

        // An already saved guide is not offered again.
        if (isSaved) return

        val guideResult = withContext(
            guidesRepository.executor as CoroutineDispatcher,
            FetchGuideCoroutine(guidesRepository, filter)
        )

        if (guideResult is Result.Error) return

        val guide = (guideResult as Result.Success<Guide>).value

        // The selection is built from the guide content and the same filter. It is tracked by its
        // id and then stored in the state, where OpenGuideAction later reads it.
        val selection = GuideSelection.from(guide.content, filter)
        simulatorAnalyticsManager.trackGuideSelection(selection.guideId)
        sendEvent { it.copy(selectedGuide = selection) }
    }

    /**
     * The repository becomes the socket config's listener before the price observer is launched
     * and the connection is opened.
     */
    fun startPriceSession() {
        (assetsRepository.socketConfig as SocketConfig).listener = assetsRepository
        viewModelScope.launch(block = ObservePricesCoroutine(this))
        priceSession = WebSocketFactory.connect(
            assetsListPriceWebSocketFactory.client,
            assetsListPriceWebSocketFactory.config,
        )
    }

    fun onAction(action: SearchAction) {
        when (action) {
            // Reset only emits NoOpEffect and leaves the state and filters as they are.
            ResetAction -> {
                sendEffect(NoOpEffect)
            }

            is SearchQueryAction -> {
                // The state keeps the text as typed, while the repository gets it trimmed. For
                // example, " btc " is shown with its spaces but filters on "btc".
                sendEvent { it.copy(query = action.query) }
                val query = action.query.trim()
                assetsRepository.query = query
                assetsRepository.applyFilters()
            }

            is SetCategoryAction -> {
                val category = action.category
                var selectedCategory: AssetType? = null
                // If STOCKS is active and STOCKS is chosen again, the state's category becomes
                // null and the filter maps to ALL. Choosing CRYPTO instead sets CRYPTO in both.
                val isCurrentCategory = uiState.value.category == category
                // Choosing the active category again clears the category filter.
                if (isCurrentCategory) {
                    sendEvent { it.copy(category = null) }
                } else {
                    sendEvent { it.copy(category = category) }
                    selectedCategory = category
                }
                val assetType = when (selectedCategory) {
                    null -> AssetTypeFilter.ALL
                    AssetType.STOCKS -> AssetTypeFilter.STOCKS
                    AssetType.CRYPTO -> AssetTypeFilter.CRYPTO
                }
                // applyFilters runs only when the mapped filter differs from the repository's
                // current one, so a choice that maps to the same filter leaves the list alone.
                val isChanged = assetType != assetsRepository.assetTypeFilter
                if (isChanged) {
                    assetsRepository.assetTypeFilter = assetType
                    assetsRepository.applyFilters()
                }
            }

            is ShowAssetDetailsAction -> {
                val assetItem = action.asset
                sendEffect(
                    ShowAssetDetailsEffect(
                        AssetDetails(
                            assetId = assetItem.id,
                            assetMarketCode = assetItem.market,
                            assetSymbol = assetItem.symbol,
                            assetName = assetItem.name,
                        )
                    )
                )
            }

            EndSessionAction -> {
                // 1000 is the WebSocket normal-closure code. startPriceSession then also launches
                // another price observer.
                priceSession?.close(1_000, "end of session")
                priceSession = null
                startPriceSession()
            }

            RefreshAction -> {
                viewModelScope.launch(block = RefreshCoroutine(this))
            }

            ClearFiltersAction -> {
                viewModelScope.launch(block = ClearFiltersCoroutine(this))
            }

            OpenGuideAction -> {
                // With no selected guide, the action is ignored and no effect is sent.
                val guide = uiState.value.selectedGuide ?: return
                sendEffect(OpenGuideEffect(guide))
            }

            is SelectAssetAction -> {
                val assetItem = action.asset
                // The asset loads in the background while the selection effect is sent at once,
                // without waiting for the load.
                viewModelScope.launch(block = LoadAssetCoroutine(this, action.assetId))

                sendEffect(AssetSelectedEffect(assetItem))
            }
        }
    }

}
