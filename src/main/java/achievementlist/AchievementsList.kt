/*
 * Holds the achievement list screen's loading, refresh and error flags and its achievements.
 */
package achievementlist

import achievements.Achievement

data class AchievementsListUiState(
    val isLoading: Boolean,
    val isRefreshing: Boolean,
    val hasError: Boolean,
    val achievements: List<Achievement>,
)

sealed interface AchievementsListEvent
