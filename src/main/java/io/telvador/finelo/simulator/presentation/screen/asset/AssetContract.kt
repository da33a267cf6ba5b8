/*
 * The asset screen's contract. AssetState holds ready-formatted strings for price, change and
 * position figures, along with banner, guide and chart settings. AssetAction lists what the screen
 * sends up. AssetEffect lists one-off results such as navigation, sharing and opening an order.
 * Several actions share a name with an effect, and the effect carries resolved data instead of raw
 * input: OpenNews keeps only the url, and OpenAssetInfo carries an AssetInfo.
 */
package io.telvador.finelo.simulator.presentation.screen.asset

import args.BannerArgs
import capture.CapturedBitmap
import entities.AssetInfo
import entities.ShareData
import io.telvador.finelo.simulator.domain.model.GuideCard
import remote.Banner
import summary.PositionSummary
import trading.OrderArgs

/**
 * Price and change figures are strings, not numbers. The chart starts as "line" over "1D", and
 * isGrowing defaults to true.
 */
data class AssetState(
    val language: String? = null,
    val timeZone: String = "",
    val name: String = "",
    val balance: Double = 0.0,
    val price: String = "",
    val change: String = "",
    val changePercentage: String = "",
    val isGrowing: Boolean = true,
    val position: PositionSummary? = null,
    val hasPosition: Boolean = false,
    val positionValue: String = "",
    val positionPnlPercentage: String = "",
    val banner: Banner? = null,
    val guide: GuideCard? = null,
    val isGuideSaved: Boolean = false,
    val chartType: String = "line",
    val period: String = "1D",
    val websiteUrl: String = "",
)

sealed interface AssetAction {
    data object NavigateUp : AssetAction
    data class OpenNews(val title: String, val url: String) : AssetAction
    data object GuideClick : AssetAction
    data class ChangeChartType(val type: String) : AssetAction
    data object OpenWebsite : AssetAction
    data class ChangePeriod(val period: String) : AssetAction
    data object Buy : AssetAction
    data object Sell : AssetAction
    data object OpenAssetInfo : AssetAction
    /**
     * reason defaults to an empty string, so Retry() is valid.
     */
    data class Retry(val reason: String = "") : AssetAction
    data object ChartHintClose : AssetAction
    data object BannerClick : AssetAction
    data object BannerShown : AssetAction
    data object GuideHintClose : AssetAction
    data object Share : AssetAction
    /**
     * Carries the captured image itself, not a path.
     */
    data class SaveImage(val image: CapturedBitmap) : AssetAction
    /**
     * Identifies the position by id only.
     */
    data class PositionClick(val positionId: String) : AssetAction
}

sealed interface AssetEffect {
    data object NavigateUp : AssetEffect
    data class OpenNews(val url: String) : AssetEffect
    data class OpenGuide(val guide: GuideCard) : AssetEffect
    data class OpenWebsite(val url: String) : AssetEffect
    data class OpenAssetInfo(val info: AssetInfo) : AssetEffect
    data class NavigateTo(val banner: BannerArgs) : AssetEffect
    data class ShareAsset(val data: ShareData) : AssetEffect
    data class OpenOrder(val args: OrderArgs) : AssetEffect
}
