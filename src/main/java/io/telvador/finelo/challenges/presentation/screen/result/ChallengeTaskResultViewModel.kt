/*
 * Shows the outcome of one challenge task. It decodes the ChallengeResult from the route with the
 * route's type map, formats accuracy as a percentage and decides pass or fail. A passed task is
 * marked complete in the repository, and each result is sent to analytics; both run in their own
 * coroutines. Actions then either report the pass flag or retry the same task.
 */
package io.telvador.finelo.challenges.presentation.screen.result

import analytics.ChallengesAnalyticsManager
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import io.telvador.finelo.challenges.presentation.navigation.ChallengesRoute
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import repository.ChallengesRepository
import taskresult.Back
import taskresult.ChallengeTaskResultAction
import taskresult.ChallengeTaskResultState
import taskresult.Close
import taskresult.Passed
import taskresult.Retry
import taskresult.RetryTask
import io.telvador.finelo.core.presentation.BaseViewModel

class ChallengeTaskResultViewModel(
    savedStateHandle: SavedStateHandle,
    val challengesRepository: ChallengesRepository,
    val challengesAnalyticsManager: ChallengesAnalyticsManager,
) : BaseViewModel<ChallengeTaskResultState>(
    initialState = ChallengeTaskResultState(
        accuracy = "0%",
        isPassed = false,
    ),
) {
    
    /**
     * The typeMap must match the one used when navigating, or the ChallengeResult argument cannot
     * be decoded.
     */
    val args = savedStateHandle.toRoute<ChallengesRoute.ChallengeTaskResultRoute>(
        typeMap = ChallengesRoute.ChallengeTaskResultRoute.typeMap,
    ).args
    // A task counts as passed from 80% accuracy.
    val isPassed = args.accuracy >= 0.8
    
    init {
        // Accuracy is a share from 0 to 1, shown as a whole percentage: 0.5 reads "50%".
        updateState { copy(accuracy = "${(args.accuracy * 100).roundToInt()}%", isPassed = this@ChallengeTaskResultViewModel.isPassed) }
        if (isPassed) {
            viewModelScope.launch { challengesRepository.completeTask(args.challengeId, args.taskId) }
        }
        viewModelScope.launch { challengesAnalyticsManager.trackTaskResult(args) }
    }
    
    fun onAction(action: ChallengeTaskResultAction) {
        when (action) {
            // Back and Close both report the pass result, so leaving the screen either way tells
            // the caller whether the task passed.
            Back, Close -> navigate(Passed(isPassed = isPassed))
            Retry -> navigate(RetryTask(taskId = args.taskId, challengeId = args.challengeId))
        }
    }
}
