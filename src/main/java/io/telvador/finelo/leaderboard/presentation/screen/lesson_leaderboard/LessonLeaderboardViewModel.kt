/*
 * Shows the leaderboard for one lesson, whose id comes from the navigation route kept in the saved
 * state. On creation it collects the repository's leaderboard stream for that id and copies each
 * emission's entries into the state. If the stream fails, it switches to an error state.
 */
package io.telvador.finelo.leaderboard.presentation.screen.lesson_leaderboard

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import io.telvador.finelo.core.presentation.BaseViewModel
import io.telvador.finelo.leaderboard.domain.repository.LeaderboardRepository
import io.telvador.finelo.leaderboard.presentation.navigation.LessonLeaderboardRoute
import io.telvador.finelo.navigation.CompleteNavigationParams
import features.TestFeatureManager
import kotlinx.coroutines.launch
import java.text.DecimalFormat
import kotlinx.coroutines.flow.catch

/**
 * The initial state is passed positionally, so its four arguments must stay in the order of
 * LessonLeaderboardState's constructor.
 */
class LessonLeaderboardViewModel(
    savedStateHandle: SavedStateHandle,
    private val leaderboardRepository: LeaderboardRepository,
    private val numberFormatter: DecimalFormat,
    private val testFeatureManager: TestFeatureManager,
) : BaseViewModel<LessonLeaderboardState>(initialState = LessonLeaderboardState("", emptyList(), true, false)) {

    /**
     * Passing typeMap lets toRoute decode the route's custom argument type.
     */
    private val lessonRoute: CompleteNavigationParams =
        savedStateHandle.toRoute<LessonLeaderboardRoute>(LessonLeaderboardRoute.typeMap).args

    init {
        viewModelScope.launch { observeLeaderboard() }
    }

    private suspend fun observeLeaderboard() {
        // On failure the entries are left as they were. lessonId is written only by a successful
        // emission.
        leaderboardRepository.observeLeaderboard(lessonRoute.lessonId)
            .catch { setState { copy(isLoading = false, hasError = true) } }
            .collect { board -> setState { copy(lessonId = lessonRoute.lessonId, entries = board.entries, isLoading = false) } }
    }
}
