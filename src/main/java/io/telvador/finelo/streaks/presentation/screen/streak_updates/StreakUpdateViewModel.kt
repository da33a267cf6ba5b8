/*
 * Loads the current streak and the user profile once, when the view model is created, and
 * publishes them in one state update. That update also clears the loading flag and copies the
 * lesson id and quest flag from the navigation arguments. A failed profile fetch still lets the
 * screen show the streak.
 */
package io.telvador.finelo.streaks.presentation.screen.streak_updates

import profile.ProfileRepository
import base.BaseViewModel
import features.TestFeatureManager
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import io.telvador.finelo.streaks.presentation.navigation.streakUpdateArgs
import kotlinx.coroutines.launch
import streak.StreakRepository
import review.ReviewNavigationParams
import streakupdate.StreakUpdateState
import analytics.LeaderboardAnalyticsManager

internal class StreakUpdateViewModel(
    savedStateHandle: SavedStateHandle,
    private val profileRepository: ProfileRepository,
    private val streakRepository: StreakRepository,
    private val analyticsManager: LeaderboardAnalyticsManager,
    private val testFeatureManager: TestFeatureManager,
) : BaseViewModel<StreakUpdateState>(initial = StreakUpdateState()) {

    /**
     * Read once at construction from the saved state handle, so the values survive process
     * recreation and stay fixed for this view model's lifetime.
     */
    private val args: ReviewNavigationParams = savedStateHandle.streakUpdateArgs()

    init {
        viewModelScope.launch {
            loadStreakUpdates()
        }
    }

    private suspend fun loadStreakUpdates() {
        // This call is not wrapped, so if it throws, the state update below is never reached.
        val streak = streakRepository.getStreak()
        // Any exception from the profile fetch becomes a null profile instead of stopping the
        // load.
        val profile = runCatching { profileRepository.getProfile() }.getOrNull()
        updateState { copy(isLoading = false, streak = streak, profile = profile, lessonId = args.lessonId, questDone = args.questDone) }
    }
}
