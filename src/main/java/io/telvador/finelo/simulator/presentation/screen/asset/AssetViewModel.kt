/*
 * Backs the asset detail screen of the trading simulator. It reads the route's symbol, then loads
 * and observes the asset, streams live prices over a socket, and keeps the user's balance and a
 * banner in the UI state. Asset and price updates from every source go through recalculate, which
 * rebuilds the price change, position summary and profit figures once both values are known. User
 * actions arrive through onAction and become state updates, fire-and-forget repository or
 * analytics calls, or one-shot effects for the screen. The price socket is opened in init and
 * closed in onCleared.
 */
package io.telvador.finelo.simulator.presentation.screen.asset

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import io.telvador.finelo.simulator.presentation.navigation.SimulatorRoute
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.TimeZone
import java.math.BigDecimal
import java.math.RoundingMode
import analytics.SimulatorAnalyticsManager
import args.BannerArgs
import trading.OrderArgs
import common.BaseViewModel
import lesson.LessonRepository
import data.FetchGuideCoroutine
import data.IsGuideSavedCoroutine
import repository.SimulatorRepository
import entities.AssetInfo
import entities.ChartHint
import entities.GuideHint
import entities.HintScreen
import entities.ShareData
import format.SimulatorCurrencyFormatter
import io.telvador.finelo.core.domain.Result
import io.telvador.finelo.simulator.domain.model.Asset
import io.telvador.finelo.simulator.domain.model.AssetPrice
import io.telvador.finelo.simulator.domain.model.AssetType
import io.telvador.finelo.simulator.domain.model.Guide
import io.telvador.finelo.simulator.domain.model.GuideCard
import io.telvador.finelo.simulator.domain.model.GuideRequest
import io.telvador.finelo.simulator.domain.model.OrderSide
import io.telvador.finelo.simulator.domain.model.PositionType
import io.telvador.finelo.learning_journey.domain.repository.LearningJourneyRepository
import numbers.HUNDRED
import preferences.AppPreferencesRepository
import appdata.UserDataRepository
import profile.ProfileRepository
import remote.SimulatorClient
import websocket.WebSocketSession
import summary.PositionSummary

/**
 * The initial state carries only the user's language and the device's current time zone id, both
 * read once at construction; the coroutines started in init fill in the other fields.
 */
internal class AssetViewModel(
    private val context: Context,
    savedStateHandle: SavedStateHandle,
    assetPriceWebSocketFactory: SimulatorClient,
    userDataRepository: UserDataRepository,
    private val tradingRepository: LearningJourneyRepository,
    private val simulatorRepository: SimulatorRepository,
    private val profileRepository: ProfileRepository,
    private val leadgenBannerRepository: SimulatorClient,
    private val guidesRepository: LessonRepository,
    private val appPreferencesRepository: AppPreferencesRepository,
    private val formatter: SimulatorCurrencyFormatter,
    private val simulatorAnalyticsManager: SimulatorAnalyticsManager
) : BaseViewModel<AssetState, AssetEffect, AssetAction>(
    AssetState(
        language = userDataRepository.language,
        timeZone = TimeZone.currentSystemDefault().id
    )
) {

    /**
     * Latest asset snapshot, null until getAsset succeeds or observeAsset emits; both sources
     * write it, so the most recent write wins.
     */
    private var asset: Asset? = null
    /**
     * Latest streamed quote, null until the socket emits; recalculate does nothing while either
     * this or asset is missing.
     */
    private var price: AssetPrice? = null
    private val symbol: String
    /**
     * Public; opened in init only after symbol has been assigned, and closed in onCleared.
     */
    val priceSocket: WebSocketSession

    init {

        // The navigation route's args supply the symbol and the display name; symbol is stored
        // before the socket and the observers below use it.
        val arg = savedStateHandle.toRoute<SimulatorRoute.TradingRoute>(SimulatorRoute.TradingRoute.typeMap).args
        symbol = arg.symbol

        viewModelScope.launch {
            // One-shot load; a non-success result is ignored and leaves asset null until the
            // observed flow supplies one.
            val result = simulatorRepository.getAsset(arg.symbol)
            if (result is Result.Success) {
                asset = result.data
                recalculate()
            }
        }

        updateState { copy(name = arg.name) }

        viewModelScope.launch {
            profileRepository.observeBalance().collect { balance ->
                updateState { copy(balance = balance) }
            }
        }

        priceSocket = assetPriceWebSocketFactory.openSocket(symbol)

        viewModelScope.launch {
            // Each emitted quote replaces price and redraws the derived figures.
            priceSocket.prices.collect { newPrice ->
                price = newPrice
                recalculate()
            }
        }

        viewModelScope.launch {
            // Observed asset updates, including position changes, replace the snapshot and trigger
            // a recalculation.
            tradingRepository.observeAsset(symbol).collect { updatedAsset ->
                asset = updatedAsset
                recalculate()
            }
        }

        viewModelScope.launch {
            // The banner is fetched once, and the state keeps whatever the call returns.
            val banner = leadgenBannerRepository.getBanner()
            updateState { copy(banner = banner) }
        }
    }

    fun onAction(action: AssetAction) {
        when (action) {
            AssetAction.NavigateUp -> publishEffect(AssetEffect.NavigateUp)

            is AssetAction.OpenNews -> {
                val title = action.title
                viewModelScope.launch { simulatorAnalyticsManager.trackNewsClick(title) }
                publishEffect(AssetEffect.OpenNews(action.url))
            }

            AssetAction.GuideClick -> {
                // Ignored while loadGuide has not put a guide card into state.
                val guide = uiState.value.guide
                if (guide != null) {
                    viewModelScope.launch { simulatorAnalyticsManager.trackGuideOpened(guide.guideId) }
                    publishEffect(AssetEffect.OpenGuide(guide))
                }
            }

            is AssetAction.ChangeChartType -> updateState { copy(chartType = action.type) }

            AssetAction.OpenWebsite -> publishEffect(AssetEffect.OpenWebsite(uiState.value.websiteUrl))

            is AssetAction.ChangePeriod -> updateState { copy(period = action.period) }

            AssetAction.Buy -> placeOrder(OrderSide.BUY)

            AssetAction.Sell -> placeOrder(OrderSide.SELL)

            AssetAction.OpenAssetInfo -> {
                val currentAsset = asset
                // Fields fall back to empty strings while the asset has not loaded, so the effect
                // is still published.
                val info = AssetInfo(
                    currentAsset?.symbol ?: "",
                    currentAsset?.description ?: "",
                    currentAsset?.iconUrl ?: ""
                )
                publishEffect(AssetEffect.OpenAssetInfo(info))
            }

            is AssetAction.Retry -> viewModelScope.launch { simulatorRepository.refreshAsset(symbol) }

            // The two launches are independent, so the analytics event and the stored hint flag
            // have no set order.
            AssetAction.ChartHintClose -> {
                viewModelScope.launch { simulatorAnalyticsManager.trackChartHintClosed(symbol) }
                viewModelScope.launch { appPreferencesRepository.markHintShown(HintScreen.ASSET, ChartHint) }
            }

            AssetAction.BannerClick -> {
                // The click is tracked even when no banner is in state, but navigation happens
                // only when there is one.
                viewModelScope.launch { simulatorAnalyticsManager.trackBannerClick(symbol) }
                val banner = uiState.value.banner
                if (banner != null) {
                    publishEffect(AssetEffect.NavigateTo(BannerArgs(banner.link, banner.title)))
                }
            }

            AssetAction.BannerShown -> viewModelScope.launch { simulatorAnalyticsManager.trackBannerShown(symbol) }

            AssetAction.GuideHintClose -> viewModelScope.launch {
                appPreferencesRepository.markHintShown(HintScreen.ASSET, GuideHint)
            }

            AssetAction.Share -> {
                trackEvent("share")
                val state = uiState.value
                // Shares the strings already formatted in the current state, so before recalculate
                // has run these are the state's initial values.
                val shareData = ShareData(state.name, state.price, state.change, state.changePercentage, state.isGrowing)
                publishEffect(AssetEffect.ShareAsset(shareData))
            }

            is AssetAction.SaveImage -> {
                val image = action.image
                trackEvent("save_image")
                // The Context held by the view model is passed to the repository for the save.
                viewModelScope.launch { simulatorRepository.saveImage(context, image) }
            }

            is AssetAction.PositionClick -> viewModelScope.launch { tradingRepository.closePosition(action.positionId) }
        }
    }

    override fun onCleared() {
        // Closes the socket opened in init; the collectors themselves end with viewModelScope.
        priceSocket.close(1000, "end of session")
    }

    /**
     * Sends an asset-scoped analytics event without blocking the caller.
     */
    private fun trackEvent(event: String) {
        viewModelScope.launch {
            simulatorAnalyticsManager.trackAssetAction(symbol, event)
        }
    }

    private fun recalculate() {
        // Both values are needed, so until each has arrived at least once this returns without
        // touching state.
        val currentPrice = price ?: return
        val currentAsset = asset ?: return
        val openPrice = currentAsset.price.toBigDecimal()
        val lastPrice = currentPrice.price
        val marketPrice = lastPrice.toBigDecimal()
        // The change is measured against the asset's own price field, used here as the opening
        // price.
        val priceDifference = marketPrice - openPrice

        val change = formatter.formatMoney(priceDifference.abs(), false)

        // A signum above -1 treats an unchanged price as growing.
        val isGrowing = priceDifference.signum() > -1

        // The open positions' total quantity, summed in the loop below.
        var totalQuantity = BigDecimal.ZERO
        // Example: with open 200 and market 210, 10 / 200 = 0.0500 at four decimals, times HUNDRED
        // gives 5.00. A zero or negative open price yields 0 instead of dividing.
        val changePercentage = if (openPrice > BigDecimal.ZERO) {
            priceDifference.divide(openPrice, 4, RoundingMode.HALF_EVEN) * HUNDRED
        } else {
            BigDecimal.ZERO
        }
        val changePercentageText = formatter.formatPercent(changePercentage) + "%"

        val positions = currentAsset.positions
        // What the open positions cost at entry, summed in the loop below; zero with no position.
        var totalCost = BigDecimal.ZERO
        val summary = if (positions.isNotEmpty()) {
            var pnl = BigDecimal.ZERO
            // Quantity, profit and cost are summed over all open positions
            for (position in positions) {
                val quantity = position.quantity.toBigDecimal()
                val entryPrice = position.openPrice.toBigDecimal()
                totalQuantity += quantity
                // valueOf throws IllegalArgumentException when the uppercased type matches neither
                // constant. A long gains when the last price rises above entry, and a short gains
                // when it falls below.
                val priceChange = when (PositionType.valueOf(position.type.uppercase())) {
                    PositionType.LONG -> lastPrice.toBigDecimal() - entryPrice
                    PositionType.SHORT -> entryPrice - lastPrice.toBigDecimal()
                }
                // Example: a long of 2 at 100 and a short of 1 at 120, with a last price of 110,
                // give pnl 2·10 + 1·10 = 30, totalCost 200 + 120 = 320 and totalQuantity 3.
                pnl += quantity * priceChange
                totalCost += entryPrice * quantity
            }
            val quantityText = formatter.formatQuantity(totalQuantity, asset?.type)
            // Cost-weighted entry price; for the example, 320 / 3 = 106.67 at two decimals.
            val averagePrice = totalCost.divide(totalQuantity, 2, RoundingMode.HALF_EVEN)
            // The summary reports only the first position's direction, even when the positions mix
            // long and short.
            val type = PositionType.valueOf(positions[0].type.uppercase())
            PositionSummary(
                "",
                true,
                type,
                quantityText,
                totalQuantity,
                formatter.formatMoney(averagePrice, false),
                formatter.formatPrice(lastPrice),
                lastPrice.toBigDecimal() > averagePrice,
                formatter.formatMoney(pnl, true),
                pnl,
                pnl.signum() > -1
            )
        } else {
            null
        }

        // Without a summary, quantity and pnl fall back to zero, so hasPosition is false and the
        // position value is 0.
        val quantity = summary?.quantity ?: BigDecimal.ZERO
        val positionValue = marketPrice * quantity
        val positionValueText = formatter.formatMoney(positionValue, false)
        val pnl = summary?.pnl ?: BigDecimal.ZERO
        // Invested amount is what the open positions cost at their entry prices, for long and
        // short positions alike
        val invested = totalCost
        var pnlPercentage = BigDecimal.ZERO
        if (invested > BigDecimal.ZERO) {
            // Example continued: 30 / 320 = 0.09375, which HALF_EVEN rounds to 0.0938 at four
            // decimals, times HUNDRED gives 9.38.
            pnlPercentage = pnl.divide(invested, 4, RoundingMode.HALF_EVEN) * HUNDRED
        }
        val pnlPercentageText = formatter.formatPercent(pnlPercentage) + "%"

        updateState {
            copy(
                price = formatter.formatPrice(currentPrice.price),
                change = change,
                changePercentage = changePercentageText,
                isGrowing = isGrowing,
                position = summary,
                hasPosition = quantity > BigDecimal.ZERO,
                positionValue = positionValueText,
                positionPnlPercentage = pnlPercentageText
            )
        }

    }

    // Loads the guide card unless the guide is already saved
    suspend fun loadGuide(request: GuideRequest) {
        // Both repository calls run on the repository's executor cast to a dispatcher. An Error
        // result from either one ends the load silently, with no state change.
        val savedResult = withContext(
            guidesRepository.executor as CoroutineDispatcher,
            IsGuideSavedCoroutine(guidesRepository, request)
        )
        if (savedResult is Result.Error) return
        if (!(savedResult as Result.Success<Boolean>).data) {
            val guideResult = withContext(
                guidesRepository.executor as CoroutineDispatcher,
                FetchGuideCoroutine(guidesRepository, request)
            )
            if (guideResult is Result.Error) return
            // The card is built from the fetched guide's content together with the original
            // request.
            val card = GuideCard.from((guideResult as Result.Success<Guide>).data.content, request)
            simulatorAnalyticsManager.trackGuideOpened(card.guideId)
            updateState { copy(guide = card) }
            return
        }
        // For an already saved guide, the guide hint is marked as shown and the state is flagged
        // instead of loading a card.
        appPreferencesRepository.markHintShown(HintScreen.ASSET, GuideHint)
        viewModelScope.launch { updateState { copy(isGuideSaved = true) } }
    }

    private fun placeOrder(side: OrderSide) {
        viewModelScope.launch {
            simulatorAnalyticsManager.trackOrderClick(symbol, side)
        }

        // Buying uses the quote's buy price and selling uses its sell price; with no quote yet,
        // the order opens at 0.0.
        val orderPrice = when (side) {
            OrderSide.BUY -> price?.buyPrice
            OrderSide.SELL -> price?.sellPrice
        }
        val currentAsset = asset
        // Missing asset details become OTHER and empty strings; the balance is whatever the
        // balance observer last put in state.
        val orderArgs = OrderArgs(
            orderPrice ?: 0.0,
            uiState.value.balance,
            currentAsset?.type ?: AssetType.OTHER,
            side,
            currentAsset?.symbol ?: "",
            currentAsset?.name ?: "",
            asset?.iconUrl ?: "",
            currentAsset?.exchange ?: ""
        )
        // The effect is published at once, without waiting for the analytics launch above.
        publishEffect(AssetEffect.OpenOrder(orderArgs))
    }

}
