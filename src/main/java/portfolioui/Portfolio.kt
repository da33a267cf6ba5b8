/*
 * State, actions and effects of the portfolio screen. The screen sends PortfolioAction values, and
 * one-off results leave as PortfolioEffect values. Actions and effects pair up by name, but their
 * payloads can differ. OpenTrade keeps the same AssetTradeRequest on both sides, while
 * OpenAssetDetails takes a PortfolioAsset as an action and carries AssetDetailsArgs as an effect.
 */
package portfolioui

import args.AssetDetailsArgs
import args.ShareAssetArgs
import capture.CapturedBitmap
import data.PortfolioUi
import io.telvador.finelo.simulator.domain.model.GuideInfo
import model.PortfolioAsset

/**
 * Identifies the asset to trade by name, symbol and id; OpenTrade passes it unchanged from action
 * to effect.
 */
data class AssetTradeRequest(val name: String, val symbol: String, val id: String)

/**
 * Every field has a default, so PortfolioState() is a not-loading screen with no snapshot, no
 * guide and period "1D".
 */
data class PortfolioState(
    val isLoading: Boolean = false,
    val snapshot: PortfolioUi? = null,
    val isPremium: Boolean = false,
    val guide: GuideInfo? = null,
    val period: String = "1D",
    val isConnectionError: Boolean = false,
    val asset: PortfolioAsset? = null,
)

sealed interface PortfolioAction {
    data class OpenAsset(val id: String, val name: String, val symbol: String) : PortfolioAction
    data object Refresh : PortfolioAction
    data class OpenTrade(val request: AssetTradeRequest) : PortfolioAction
    data object Reconnect : PortfolioAction
    data class OpenAssetDetails(val asset: PortfolioAsset) : PortfolioAction
    data object Retry : PortfolioAction
    data object Resume : PortfolioAction
    data object CloseGuide : PortfolioAction
    data object SkipGuide : PortfolioAction
    data object ShareAsset : PortfolioAction
    data object Share : PortfolioAction
    data class SaveImage(val bitmap: CapturedBitmap) : PortfolioAction
    /**
     * The period is a string like PortfolioState.period's default, "1D".
     */
    data class ChangePeriod(val period: String) : PortfolioAction
    data object OpenGuide : PortfolioAction
}

sealed interface PortfolioEffect {
    data class OpenTrade(val request: AssetTradeRequest) : PortfolioEffect
    data object Reconnected : PortfolioEffect
    data class OpenAssetDetails(val args: AssetDetailsArgs) : PortfolioEffect
    data class ShareAsset(val args: ShareAssetArgs) : PortfolioEffect
    data class OpenGuide(val guide: GuideInfo) : PortfolioEffect
}
