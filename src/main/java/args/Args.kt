/*
 * Argument holders passed between screens; AssetDetailsArgs.from copies an asset's id, symbol and
 * name.
 */
package args

import model.PortfolioAsset

data class BannerArgs(val link: String, val title: String)

data class ShareAssetArgs(val count: Double, val total: Double)

data class AssetDetailsArgs(val id: String, val symbol: String, val name: String) {
    companion object {
        fun from(asset: PortfolioAsset) = AssetDetailsArgs(asset.id, asset.symbol, asset.name)
    }
}
