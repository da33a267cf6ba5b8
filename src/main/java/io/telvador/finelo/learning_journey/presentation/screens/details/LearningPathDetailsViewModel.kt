/*
 * Loads a single learning path for the details screen. It takes the path id from the route
 * arguments kept in the saved state, then stores the fetched path, or null, in the state once the
 * fetch ends.
 */
package io.telvador.finelo.learning_journey.presentation.screens.details

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import io.telvador.finelo.core.presentation.BaseViewModel
import io.telvador.finelo.learning_journey.domain.repository.LearningJourneyRepository
import io.telvador.finelo.learning_journey.presentation.navigation.LearningJourneyRoute
import analytics.AuthAnalyticsManager
import preferences.AppPreferencesRepository
import kotlinx.coroutines.launch

class LearningPathDetailsViewModel(
    private val journeyRepository: LearningJourneyRepository,
    private val appPreferencesRepository: AppPreferencesRepository,
    private val learningPathsAnalyticsManager: AuthAnalyticsManager,
    savedStateHandle: SavedStateHandle,
) : BaseViewModel<LearningPathDetailsState>(
    initialState = LearningPathDetailsState(),
) {
    /**
     * typeMap must be supplied here, because the route's args field is a custom type read through
     * the JSON nav type.
     */
    private val args = savedStateHandle.toRoute<LearningJourneyRoute.LearningPathDetails>(
        LearningJourneyRoute.LearningPathDetails.typeMap
    ).args

    init {
        viewModelScope.launch { loadLearningPath(args.learningPathId) }
    }

    private suspend fun loadLearningPath(learningPathId: String) {
        // Any failure becomes a null path. Loading is cleared either way, so it ends even when no
        // path is available.
        val path = runCatching { journeyRepository.getLearningPath(learningPathId) }.getOrNull()
        setState { copy(path = path, isLoading = false) }
    }
}
