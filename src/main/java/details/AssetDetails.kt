/*
 * Identifies one market asset by id, market code, symbol and name.
 */
package details

data class AssetDetails(val assetId: String, val assetMarketCode: String, val assetSymbol: String, val assetName: String)
