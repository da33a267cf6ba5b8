/*
 * Holds the achievements list screen state, starting from three false flags and an empty list, and
 * handles no actions or data loading of its own.
 */
package io.telvador.finelo.profile.presentation.screen.achievement_list

import achievements.AchievementRepository

import achievementlist.AchievementsListEvent
import achievementlist.AchievementsListUiState

import analytics.AuthAnalyticsManager

import viewmodel.BaseViewModel

class AchievementsListViewModel(
    private val profileAnalyticsManager: AuthAnalyticsManager,
    private val achievementRepository: AchievementRepository,
) : BaseViewModel<AchievementsListUiState, AchievementsListEvent>(
    AchievementsListUiState(false, false, false, emptyList())
) {
}
