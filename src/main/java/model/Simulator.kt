/*
 * Enums and a portfolio row shared by the simulator screens and their guides.
 */
package model

import kotlinx.serialization.Serializable

/** The asset classes the search screen filters by. */
@Serializable
enum class AssetType { STOCKS, CRYPTO }

enum class AssetTypeFilter { ALL, STOCKS, CRYPTO }

enum class GuideFilter { SEARCH, DISCOVERY }

enum class GuideScreen { PORTFOLIO, ASSET, SEARCH }

/**
 * setGuideState in AppPreferencesRepository stores these constants by name, so renaming one
 * changes what is written to preferences.
 */
enum class GuideState { Shown, Skipped }

@Serializable
data class PortfolioAsset(val id: String, val symbol: String, val name: String, val count: Double, val total: Double)
