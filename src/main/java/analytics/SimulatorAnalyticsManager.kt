/*
 * Each tracking call forwards to the private log helper, which turns its vararg pairs into the
 * parameter map for AnalyticsRepository.logEvent.
 */
package analytics

import io.telvador.finelo.simulator.domain.model.OrderSide

/** The simulator's analytics: each call logs one event with what it names. */
class SimulatorAnalyticsManager(private val analytics: AnalyticsRepository) {
    /**
     * toMap keeps the last value when a key repeats, and the repository later turns each value
     * into text.
     */
    private fun log(name: String, vararg params: Pair<String, Any?>) = analytics.logEvent(name, params.toMap())

    fun trackNewsClick(title: String) = log("asset_news_click", "title" to title)
    fun trackGuideOpened(guideId: String) = log("guide_opened", "guide" to guideId)
    fun trackChartHintClosed(symbol: String) = log("chart_hint_closed", "symbol" to symbol)
    fun trackBannerClick(symbol: String) = log("banner_click", "symbol" to symbol)
    fun trackBannerShown(symbol: String) = log("banner_shown", "symbol" to symbol)
    fun trackAssetAction(symbol: String, action: String) = log("asset_action", "symbol" to symbol, "action" to action)
    /**
     * The OrderSide value is logged as its toString text.
     */
    fun trackOrderClick(symbol: String, side: OrderSide) = log("order_click", "symbol" to symbol, "side" to side)
    fun trackGuideSelection(guideId: String) = log("guide_selection", "guide" to guideId)
    fun trackAssetSelected(symbol: String) = log("asset_selected", "symbol" to symbol)
}
