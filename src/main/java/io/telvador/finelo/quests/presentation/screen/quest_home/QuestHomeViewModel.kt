/*
 * Holds the quest home screen state in a private MutableStateFlow. Its initial values are false,
 * an empty string, an empty list and 0. uiStateFlow exposes it read-only, so code outside this
 * class can observe the state but cannot write it.
 */
package io.telvador.finelo.quests.presentation.screen.quest_home

import analytics.AuthAnalyticsManager
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import settings.ProfileSettingsRepository
import questhome.QuestHomeUiState
import kotlin.collections.emptyList

internal class QuestHomeViewModel(
    private val questRepository: ProfileSettingsRepository,
    private val questAnalyticsManager: AuthAnalyticsManager,
) : ViewModel() {

    private val uiState = MutableStateFlow(QuestHomeUiState(false, "", emptyList(), 0.0f))
    internal val uiStateFlow = uiState.asStateFlow()
}
