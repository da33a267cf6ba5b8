/*
 * Holds state for the active-challenge screen. It reads its arguments from saved state, shows the
 * title and lock flag at once, then loads the challenge from the repository. Task results arrive
 * through updateTaskResult, which copies progress and completion into its own fields and into the
 * screen state before saving the task in the background.
 */
package io.telvador.finelo.challenges.presentation.screen.active

import activechallenge.ActiveChallengeState
import analytics.ChallengesAnalyticsManager
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import domain.ActiveChallengeUiState
import domain.ChallengeStatus
import domain.ChallengeTask
import io.telvador.finelo.challenges.presentation.navigation.activeChallengeArgs
import kotlinx.coroutines.launch
import profile.ProfileRepository
import repository.ChallengesRepository
import io.telvador.finelo.core.presentation.BaseViewModel
import java.text.DecimalFormat

class ActiveChallengeViewModel(
    savedStateHandle: SavedStateHandle,
    val challengesRepository: ChallengesRepository,
    val profileRepository: ProfileRepository,
    val challengesAnalyticsManager: ChallengesAnalyticsManager,
    val numberFormatter: DecimalFormat,
) : BaseViewModel<ActiveChallengeState>(initialState = ActiveChallengeState()) {
    
    val args = savedStateHandle.activeChallengeArgs()
    
    val challengeId: String = args.challengeId
    var isCompleted: Boolean = false
    var isLocked = args.isLocked
    var taskId: String = ""
    var taskTitle: String = ""
    var progress: Int = 0
    
    /**
     * Assigned only when the load coroutine finishes; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var uiState: ActiveChallengeUiState
    
    init {
        updateState { copy(title = args.title, isLocked = args.isLocked) }
        load()
    }
    
    /**
     * Sets isLoading before launching and clears it once the challenge is in [uiState];
     * updateTaskResult clears it too.
     */
    fun load() {
        updateState { copy(isLoading = true) }
        viewModelScope.launch {
            uiState = challengesRepository.getActiveChallenge(challengeId)
            updateState { copy(isLoading = false) }
        }
    }
    
    fun updateTaskResult(result: ChallengeTask) {
        taskId = result.taskId
        progress = result.progress
        isCompleted = result.status == ChallengeStatus.COMPLETED
        // The this@ qualifier is needed because inside the copy lambda a bare isCompleted would
        // resolve to the state's own field, not the value just computed.
        updateState { copy(progress = result.progress, isLoading = false, isCompleted = this@ActiveChallengeViewModel.isCompleted) }
        // The state is updated before this call, so the screen shows the new progress while the
        // save is still pending.
        viewModelScope.launch { challengesRepository.updateTask(challengeId, result) }
    }
}
