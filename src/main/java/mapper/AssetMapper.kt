package mapper

import assets.MarketAsset
import io.telvador.finelo.simulator.domain.model.AssetPrice
import searchassets.AssetItem
import java.text.DecimalFormat

/** Turns a market asset and its latest price into a list row. */
class AssetMapper(private val format: DecimalFormat) {
    /**
     * The live price wins; with none, the asset's own price is shown. With a "#,##0.00" format,
     * 1234.5 shows as "$1,234.50".
     */
    fun map(asset: MarketAsset, price: AssetPrice?) =
        AssetItem(asset.id, asset.market, asset.symbol, asset.name, "$" + format.format(price?.price ?: asset.price))
}
