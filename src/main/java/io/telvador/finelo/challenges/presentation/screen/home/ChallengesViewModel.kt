/*
 * Backs the challenges home screen. It loads the challenge list when created and again on Refresh,
 * and turns taps into navigation events. OpenChallenge and OpenTask build the same ChallengeArgs
 * from the tapped challenge and differ only in whether they lead to Details or Task.
 */
package io.telvador.finelo.challenges.presentation.screen.home

import androidx.lifecycle.viewModelScope
import challenges.ChallengesAction
import challenges.ChallengesState
import challenges.Details
import challenges.OpenChallenge
import challenges.OpenTask
import challenges.Refresh
import challenges.Task
import kotlinx.coroutines.launch
import model.ChallengeArgs
import repository.ChallengesRepository
import io.telvador.finelo.core.presentation.BaseViewModel
import java.text.DecimalFormat

class ChallengesViewModel(
    val challengesRepository: ChallengesRepository,
    val numberFormatter: DecimalFormat,
) : BaseViewModel<ChallengesState>(initialState = ChallengesState()) {
    
    init {
        load()
    }
    
    /**
     * Sets isLoading first so the screen shows progress while the list is fetched in
     * viewModelScope.
     */
    fun load() {
        updateState { copy(isLoading = true) }
        // The fetched list replaces the previous one whole, so a Refresh never merges with older
        // items.
        viewModelScope.launch { challengesRepository.getChallenges().let { list -> updateState { copy(isLoading = false, challenges = list) } } }
    }
    
    /**
     * isLocked is always false in the args built here, so screens opened from this list start
     * unlocked.
     */
    fun onAction(action: ChallengesAction) {
        when (action) {
            is OpenChallenge -> navigate(
                event = Details(
                    challenge = ChallengeArgs(
                        challengeId = action.challenge.id,
                        title = action.challenge.title,
                        difficulty = action.challenge.difficulty,
                        subtitle = action.challenge.subtitle,
                        isLocked = false,
                    )
                )
            )
            is OpenTask -> navigate(
                event = Task(
                    challenge = ChallengeArgs(
                        challengeId = action.challenge.id,
                        title = action.challenge.title,
                        difficulty = action.challenge.difficulty,
                        subtitle = action.challenge.subtitle,
                        isLocked = false,
                    )
                )
            )
            is Refresh -> load()
        }
    }
}
