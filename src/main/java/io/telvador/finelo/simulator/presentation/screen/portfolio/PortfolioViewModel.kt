/*
 * Backs the portfolio screen: init starts collectors that copy mapped portfolio snapshots and
 * subscription status into state, while onAction turns user input into repository refreshes,
 * analytics events, guide-state writes and one-shot effects. The live price session is held in
 * priceSocketSession; reconnectPriceSocket, reached from Retry and Resume, clears cached prices,
 * closes any previous session and opens a new one, and onCleared closes the last one.
 * showGuideIfNeeded is a suspending entry point that either puts an unseen guide into state or
 * records the guide as shown and refreshes achievements. Most handlers launch their work without
 * awaiting it, so effects reach the UI before the related saves or analytics finish.
 */
package io.telvador.finelo.simulator.presentation.screen.portfolio

import achievements.AchievementRepository
import analytics.AuthAnalyticsManager
import android.content.Context
import androidx.lifecycle.viewModelScope
import args.AssetDetailsArgs
import args.ShareAssetArgs
import base.BaseViewModel
import capture.CapturedBitmap
import lesson.LessonRepository
import data.LeadgenBannerRepository
import data.PortfolioSnapshotMapper
import format.PortfolioFormatter
import io.telvador.finelo.core.domain.Result
import io.telvador.finelo.simulator.domain.model.Guide
import io.telvador.finelo.simulator.domain.model.GuideInfo
import io.telvador.finelo.simulator.domain.model.GuideType
import kotlinx.coroutines.launch
import mapper.AssetMapper
import model.GuideScreen
import model.GuideState
import model.PortfolioAsset
import money.Amounts
import network.SocketClient
import portfolioui.AssetTradeRequest
import portfolioui.PortfolioAction
import portfolioui.PortfolioEffect
import portfolioui.PortfolioState
import preferences.AppPreferencesRepository
import prices.PriceSocketListener
import profile.ProfileRepository
import repository.SimulatorRepository
import socket.connect
import subscription.SubscriptionRepository
import websocket.WebSocketSession
import java.math.BigDecimal
import java.text.DecimalFormat

internal class PortfolioViewModel(
    private val context: Context,
    private val portfolioAssetsPriceWebSocketFactory: LessonRepository,
    private val profileRepository: ProfileRepository,
    private val subscriptionRepository: SubscriptionRepository,
    private val simulatorRepository: SimulatorRepository,
    private val leadgenBannerRepository: LeadgenBannerRepository,
    private val guidesRepository: LessonRepository,
    private val achievementRepository: AchievementRepository,
    private val simulatorAnalyticsManager: AuthAnalyticsManager,
    private val appPreferencesRepository: AppPreferencesRepository,
    private val assetMapper: AssetMapper,
    private val portfolioSnapshotMapper: PortfolioSnapshotMapper,
    private val formatter: PortfolioFormatter,
    private val numberFormatter: DecimalFormat,
    private val startTimeMillis: Long,
) : BaseViewModel<PortfolioState>(PortfolioState()) {

    /**
     * Null until the first reconnectPriceSocket call and briefly while a reconnect is in progress.
     */
    private var priceSocketSession: WebSocketSession? = null
    private var isSocketOpen = false
    private var lastUpdateTimeMillis = 0L
    private var totalValue: BigDecimal = Amounts.INITIAL

    /**
     * Marks loading, then swaps the session. clearPrices runs in a launched coroutine, so it may
     * still be running when the new session is opened.
     */
    fun reconnectPriceSocket() {
        updateState { copy(isLoading = true) }
        viewModelScope.launch {
            clearPrices()
        }
        // 1000 is the WebSocket normal-closure status code.
        priceSocketSession?.close(1000, "end of session")
        priceSocketSession = null
        isSocketOpen = false
        // The executor and listener come from the repository through as casts, which throw
        // ClassCastException if those properties hold other types.
        priceSocketSession = connect(
            portfolioAssetsPriceWebSocketFactory.executor as SocketClient,
            portfolioAssetsPriceWebSocketFactory.priceListener as PriceSocketListener,
        )
    }

    /**
     * Both collectors run for the view model's lifetime, each in its own coroutine.
     */
    init {
        viewModelScope.launch { observePortfolio() }
        viewModelScope.launch { observeSubscription() }
    }

    /** The price session ends with the view model, as in reconnectPriceSocket. */
    override fun onCleared() {
        priceSocketSession?.close(1000, "end of session")
    }

    /**
     * Either repository call returning Result.Error ends the method silently and leaves state
     * unchanged.
     */
    suspend fun showGuideIfNeeded(guideType: GuideType) {
        val shownResult = guidesRepository.isGuideShown(guideType)
        if (shownResult is Result.Error) return
        // After the Error check, the cast treats any other result as Success<Boolean>; false means
        // the guide is not yet shown, so it is fetched, tracked and placed in state.
        if (!(shownResult as Result.Success<Boolean>).data) {
            val guideResult = guidesRepository.getGuide(guideType)
            if (guideResult is Result.Error) return
            val guide = GuideInfo.from((guideResult as Result.Success<Guide>).data.content, guideType)
            simulatorAnalyticsManager.trackGuideShown(guide.key)
            updateState { copy(guide = guide) }
            return
        }
        // Reached only when the guide was already shown: the portfolio guide state is rewritten as
        // Shown and achievements are refreshed in a separate coroutine.
        appPreferencesRepository.setGuideState(GuideScreen.PORTFOLIO, GuideState.Shown)
        viewModelScope.launch { loadAchievements() }
    }

    /**
     * Each emitted snapshot is converted by portfolioSnapshotMapper before it replaces the state's
     * snapshot.
     */
    private suspend fun observePortfolio() {
        simulatorRepository.portfolio.collect { snapshot ->
            updateState { copy(snapshot = portfolioSnapshotMapper.map(snapshot)) }
        }
    }

    private suspend fun observeSubscription() {
        subscriptionRepository.isSubscribed.collect { subscribed ->
            updateState { copy(isPremium = subscribed) }
        }
    }

    private suspend fun clearPrices() {
        simulatorRepository.clearPrices()
    }

    private suspend fun trackAssetOpened(action: PortfolioAction.OpenAsset) {
        simulatorAnalyticsManager.trackAssetOpened(action.id)
    }

    private suspend fun refreshAll() {
        simulatorRepository.refreshPortfolio()
    }

    private suspend fun refreshSummary() {
        achievementRepository.refresh()
    }

    /**
     * Refreshes the portfolio through the repository and leaves priceSocketSession alone; only
     * reconnectPriceSocket replaces the session.
     */
    private suspend fun reconnectSocket() {
        simulatorRepository.refreshPortfolio()
    }

    private suspend fun trackAssetDetailsOpened(asset: PortfolioAsset) {
        simulatorAnalyticsManager.trackAssetOpened(asset.id)
    }

    private suspend fun saveGuideState(guideState: GuideState) {
        appPreferencesRepository.setGuideState(GuideScreen.PORTFOLIO, guideState)
    }

    private suspend fun trackGuideSkipped() {
        simulatorAnalyticsManager.trackGuideSkipped()
    }

    private suspend fun trackAssetShare() {
        simulatorAnalyticsManager.trackAssetShare()
    }

    private suspend fun shareSummary() {
        simulatorAnalyticsManager.trackPortfolioShare()
    }

    private suspend fun exportImage(bitmap: CapturedBitmap) {
        simulatorRepository.saveImage(context, bitmap)
    }

    private suspend fun changePeriod(action: PortfolioAction.ChangePeriod) {
        updateState { copy(period = action.period) }
    }

    private suspend fun loadAchievements() {
        achievementRepository.refresh()
    }

    private suspend fun trackShare(type: String) {
        simulatorAnalyticsManager.trackShare(type)
    }

    fun onAction(action: PortfolioAction) {
        when (action) {
            is PortfolioAction.OpenAsset -> {
                viewModelScope.launch { trackAssetOpened(action = action) }
                sendEffect(
                    effect = PortfolioEffect.OpenTrade(
                        AssetTradeRequest(action.name, action.symbol, action.id)
                    )
                )
            }

            // The portfolio and achievement refreshes run as two parallel coroutines, so neither
            // waits for the other.
            PortfolioAction.Refresh -> {
                viewModelScope.launch { refreshAll() }
                viewModelScope.launch { refreshSummary() }
            }

            is PortfolioAction.OpenTrade -> {
                sendEffect(effect = PortfolioEffect.OpenTrade(action.request))
            }

            // The error flag is cleared and Reconnected is sent immediately, before the launched
            // refresh completes.
            PortfolioAction.Reconnect -> {
                updateState { copy(isConnectionError = false) }
                viewModelScope.launch { reconnectSocket() }
                sendEffect(effect = PortfolioEffect.Reconnected)
            }

            is PortfolioAction.OpenAssetDetails -> {
                val asset = action.asset
                viewModelScope.launch { trackAssetDetailsOpened(asset = asset) }
                sendEffect(effect = PortfolioEffect.OpenAssetDetails(AssetDetailsArgs.from(asset)))
            }

            // Retry and Resume both rebuild the price session in the same way.
            PortfolioAction.Retry -> {
                reconnectPriceSocket()
            }

            PortfolioAction.Resume -> {
                reconnectPriceSocket()
            }

            PortfolioAction.CloseGuide -> {
                viewModelScope.launch { saveGuideState(GuideState.Shown) }
            }

            // Skipping logs an analytics event and stores Skipped, whereas CloseGuide stores
            // Shown.
            PortfolioAction.SkipGuide -> {
                viewModelScope.launch { trackGuideSkipped() }
                viewModelScope.launch { saveGuideState(GuideState.Skipped) }
            }

            PortfolioAction.ShareAsset -> {
                viewModelScope.launch { trackAssetShare() }
                // Reads the asset from the current state; when it is null, no effect is sent but
                // the analytics event has already been launched.
                val asset = state.value.asset
                if (asset != null) {
                    sendEffect(effect = PortfolioEffect.ShareAsset(ShareAssetArgs(asset.count, asset.total)))
                }
            }

            PortfolioAction.Share -> {
                // Logs two events: the generic share with type "share" and a separate
                // portfolio-share event.
                trackShareEvent("share")
                viewModelScope.launch { shareSummary() }
            }

            is PortfolioAction.SaveImage -> {
                val bitmap = action.bitmap
                // Tags the generic share event as "save_image", then saves the bitmap through the
                // repository using the view model's context.
                trackShareEvent("save_image")
                viewModelScope.launch { exportImage(bitmap = bitmap) }
            }

            is PortfolioAction.ChangePeriod -> {
                viewModelScope.launch { changePeriod(action = action) }
            }

            PortfolioAction.OpenGuide -> {
                // Nothing is sent until showGuideIfNeeded has put a guide into state.
                val guide = state.value.guide
                if (guide != null) {
                    sendEffect(effect = PortfolioEffect.OpenGuide(guide))
                }
            }
        }
    }

    /**
     * Public, so code outside onAction can log share types too; the event is launched and not
     * awaited.
     */
    fun trackShareEvent(type: String) {
        viewModelScope.launch { trackShare(type = type) }
    }
}
