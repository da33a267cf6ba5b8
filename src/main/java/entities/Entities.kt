/*
 * Plain value types for asset info and share quotes, the two screens that show hints, and the
 * hints themselves, each with a fixed string key.
 */
package entities

data class AssetInfo(val symbol: String, val description: String, val iconUrl: String)

data class ShareData(val name: String, val price: String, val change: String, val changePercentage: String, val isGrowing: Boolean)

enum class HintScreen { ASSET, PORTFOLIO }

sealed interface Hint { val key: String }
data object ChartHint : Hint { override val key = "chart" }
data object GuideHint : Hint { override val key = "guide" }
