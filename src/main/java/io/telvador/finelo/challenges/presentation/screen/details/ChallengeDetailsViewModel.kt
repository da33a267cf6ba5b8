/*
 * Drives the challenge details screen. It starts loading with empty text, fills title, subtitle
 * and difficulty from the navigation arguments at once, then fetches the full details for the
 * challenge id and merges them into the state with withDetails.
 */
package io.telvador.finelo.challenges.presentation.screen.details

import analytics.ChallengesAnalyticsManager
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import challengedetails.ChallengeDetailsState
import common.Difficulty
import io.telvador.finelo.challenges.presentation.navigation.challengeDetailsArgs
import kotlinx.coroutines.launch
import repository.ChallengesRepository
import io.telvador.finelo.core.presentation.BaseViewModel

class ChallengeDetailsViewModel(
    savedStateHandle: SavedStateHandle,
    val challengesRepository: ChallengesRepository,
    val challengesAnalyticsManager: ChallengesAnalyticsManager,
) : BaseViewModel<ChallengeDetailsState>(
    initialState = ChallengeDetailsState(
        isLoading = true,
        title = "",
        subtitle = "",
        description = "",
        xp = "",
        quizzesCount = "",
        difficulty = Difficulty.BEGINNER,
        learnItems = emptyList(),
        quizItems = emptyList(),
    ),
) {
    
    val args = savedStateHandle.challengeDetailsArgs()
    
    val challengeId: String = args.challengeId
    
    init {
        // These fields come from the args so the header can show before the fetch returns;
        // withDetails then runs on the state seeded here.
        updateState { copy(title = args.title, subtitle = args.subtitle, difficulty = args.difficulty) }
        viewModelScope.launch { challengesRepository.getChallengeDetails(challengeId).let { details -> updateState { withDetails(details) } } }
    }
}
