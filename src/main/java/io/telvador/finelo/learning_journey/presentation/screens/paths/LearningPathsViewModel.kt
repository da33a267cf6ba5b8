/*
 * Backs the learning paths list. It loads all paths, flattens their lessons into one list for
 * lookup, and gates lesson opening on a persisted unlock preference. The init block copies the
 * onboarding flag from the route into state, then starts the load, the preference read and the
 * onboarding handling in separate coroutines. Arriving from onboarding writes the unlock
 * preference and sets unlockedPath in state. Lesson taps are answered with one-shot effects:
 * Unavailable while locked, or navigation with LessonArgs built from the matching lesson.
 */
package io.telvador.finelo.learning_journey.presentation.screens.paths

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import base.BaseViewModel
import io.telvador.finelo.learning_journey.domain.repository.LearningJourneyRepository
import analytics.AuthAnalyticsManager
import io.telvador.finelo.learning_journey.presentation.navigation.LearningJourneyRoute
import io.telvador.finelo.lesson.presentation.navigation.LessonArgs
import preferences.AppPreferencesRepository
import kotlinx.coroutines.launch

class LearningPathsViewModel(
    private val learningJourneyRepository: LearningJourneyRepository,
    private val appPreferencesRepository: AppPreferencesRepository,
    private val learningPathsAnalyticsManager: AuthAnalyticsManager,
    savedStateHandle: SavedStateHandle,
) : BaseViewModel<LearningPathsState>(
    initialState = LearningPathsState(),
) {
    init {
        setState { saveIsOpenedFromOnboarding(savedStateHandle) }
        viewModelScope.launch { loadLearningPaths() }
        viewModelScope.launch { observeAppPreferences() }

        val args = savedStateHandle.toRoute<LearningJourneyRoute.LearningPaths>()
        viewModelScope.launch { handleOpenedFromOnboarding(args.isOpenedFromOnboarding) }
    }

    fun onLessonSelected(learningPathId: String, lessonId: String) {
        // The tap is tracked before the lock check, so taps on a locked path are recorded too.
        viewModelScope.launch { trackLessonSelected(learningPathId) }

        val state = uiState.value

        if (!state.unlockedPath) {
            sendEffect(LearningPathsEffect.Unavailable)
            return
        }

        // Lessons without navigation data are ignored
        val lessonInfo = state.lessons.firstOrNull { it.lessonId == lessonId }?.args ?: return
        // With duplicate lesson ids, the first match in path order wins. The lesson is always
        // opened as a learning-path lesson, never as a review.
        sendEffect(
            LearningPathsEffect.NavigateToLesson(
                LessonArgs(
                    isFromLearningPath = true,
                    title = lessonInfo.title,
                    description = lessonInfo.description,
                    lessonId = lessonInfo.id,
                    imageUrl = lessonInfo.imageUrl,
                    isReview = false,
                )
            )
        )
    }

    private fun LearningPathsState.saveIsOpenedFromOnboarding(handle: SavedStateHandle) =
        copy(isOpenedFromOnboarding = handle.toRoute<LearningJourneyRoute.LearningPaths>().isOpenedFromOnboarding)

    private suspend fun loadLearningPaths() {
        // On failure the function returns before setState, leaving paths and lessons untouched.
        // For example, path A with lessons a1 and a2 and path B with lesson b1 flatten to the
        // lessons a1, a2, b1, each keyed by its own id.
        val paths = runCatching { learningJourneyRepository.getLearningPaths() }.getOrElse { return }
        setState { copy(paths = paths, lessons = paths.flatMap { path -> path.lessons.map { PathLessonItem(it.id, it) } }) }
    }

    private suspend fun observeAppPreferences() {
        // Reads the stored flag once and falls back to locked when it was never saved.
        setState { copy(unlockedPath = appPreferencesRepository.getPreference(KEY_PATH_UNLOCKED, false)) }
    }

    /** Arriving from onboarding unlocks the learning paths for good. */
    private suspend fun handleOpenedFromOnboarding(isOpenedFromOnboarding: Boolean) {
        // Without the flag nothing is written, so an existing unlock is not cleared here.
        if (!isOpenedFromOnboarding) return
        appPreferencesRepository.setPreference(KEY_PATH_UNLOCKED, true)
        setState { copy(unlockedPath = true) }
    }

    private suspend fun trackLessonSelected(learningPathId: String) =
        learningPathsAnalyticsManager.trackLearningPathLessonSelected(learningPathId)

    private companion object {
        const val KEY_PATH_UNLOCKED = "learning_path_unlocked"
    }
}
