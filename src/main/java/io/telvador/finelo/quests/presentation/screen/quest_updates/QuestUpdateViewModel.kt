/*
 * Drives the quest update screen. It reads CompleteQuestParams from saved state and launches two
 * collectors that both write through updateState. The first refreshes quests, then turns each
 * emitted list into progress and completion flags. The second refreshes the profile and then
 * copies each emitted username into state.
 */
package io.telvador.finelo.quests.presentation.screen.quest_updates

import analytics.AuthAnalyticsManager
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import base.BaseViewModel
import input.InputRequestState
import io.telvador.finelo.quests.presentation.navigation.getQuestUpdateArgs
import java.text.DecimalFormat
import kotlinx.coroutines.launch
import profile.ProfileRepository
import settings.ProfileSettingsRepository
import questparams.CompleteQuestParams
import questupdate.QuestUpdateUiState

internal class QuestUpdateViewModel(
    savedStateHandle: SavedStateHandle,
    private val questRepository: ProfileSettingsRepository,
    private val profileRepository: ProfileRepository,
    private val numberFormatter: DecimalFormat,
    private val questAnalyticsManager: AuthAnalyticsManager,
) : BaseViewModel<QuestUpdateUiState>(
    initialState = QuestUpdateUiState(
        false,
        false,
        InputRequestState(),
        "",
        false,
        false,
        0.0f,
        emptyList(),
        false,
        false,
    )
) {

    /**
     * This initializer runs before the init block below, so args is set before the collectors
     * start reading it.
     */
    private val args: CompleteQuestParams = savedStateHandle.getQuestUpdateArgs()

    init {
        viewModelScope.launch { observeQuestUpdates() }
        viewModelScope.launch { observeProfile() }
    }

    private suspend fun observeQuestUpdates() {
        // This call is not wrapped, so an exception here cancels this coroutine before collection
        // begins.
        questRepository.refreshQuests()
        questRepository.quests.collect { quests ->
            val done = quests.count { it.completed }
            // With 4 quests and 3 done, progress is 0.75 and isAllDone is false. An empty list
            // gives 0 and false, which avoids the NaN that 0/0 would produce.
            updateState {
                copy(
                    isLoading = false,
                    quests = quests,
                    progress = if (quests.isEmpty()) 0f else done.toFloat() / quests.size,
                    isAllDone = quests.isNotEmpty() && done == quests.size,
                    isStreakUpdated = args.streakUpdated,
                )
            }
        }
    }

    private suspend fun observeProfile() {
        // A failed refresh is ignored, so whatever the profile flow already holds is still
        // collected.
        runCatching { profileRepository.refreshProfile() }
        profileRepository.profile.collect { profile -> updateState { copy(username = profile.username) } }
    }
}
