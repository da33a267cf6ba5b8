/*
 * Drives the courses home screen: at creation and on each Retry it flags loading, loads the course
 * group, stores it with the geo availability flag, then fetches achievements. Actions come in
 * through onAction; navigation and achievement results leave as one-off effects.
 */
package io.telvador.finelo.courses.presentation.screen.home

import achievements.AchievementRepository
import analytics.CoursesAnalyticsManager
import androidx.lifecycle.viewModelScope
import base.BaseViewModel
import catalog.CourseGroup
import coursehome.CoursesAction
import coursehome.CoursesLoaded
import coursehome.CoursesUiState
import coursehome.GroupAccessRequested
import coursehome.GroupClicked
import coursehome.NavigateToGroup
import coursehome.OpenAchievement
import coursehome.Retry
import coursesdata.CoursesRepository
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.CourseSummary
import result.ResultError
import result.ResultSuccess
import preferences.AppPreferencesRepository
import appdata.GeoRepository

internal class CoursesViewModel(
    private val coursesRepository: CoursesRepository,
    private val geoRepository: GeoRepository,
    private val appPreferencesRepository: AppPreferencesRepository,
    private val coursesAnalyticsManager: CoursesAnalyticsManager,
    private val achievementRepository: AchievementRepository,
) : BaseViewModel<CoursesUiState>(
    initialUiState = CoursesUiState(),
) {
    init {
        // Set before the coroutine starts, so the first state already shows loading; only
        // applyGroupAccess clears it.
        updateState { it.copy(isLoading = true) }

        // Both steps run in order in one coroutine, so achievements are requested only after the
        // courses are in the state.
        viewModelScope.launch {
            applyGroupAccess(coursesRepository.loadCourses())
            loadAchievements()
        }
    }

    fun onAction(action: CoursesAction) {
        when (action) {
            is GroupClicked -> sendEffect(
                NavigateToGroup(action.course as CourseSummary, action.status)
            )

            is GroupAccessRequested -> {
                val group = action.group as CourseSummary
                // Only records the selection in state; nothing is loaded or sent here.
                updateState { it.copy(selectedGroup = group) }
            }

            is OpenAchievement -> {
                val groupId = action.groupId
                val achievementId = action.achievementId
                viewModelScope.launch {
                    coursesRepository.openAchievement(
                        groupId = groupId,
                        achievementId = achievementId,
                    )
                }
            }

            is Retry -> {
                // Retry repeats the init sequence; isLoading is cleared again when the courses
                // arrive.
                updateState { it.copy(isLoading = true) }
                viewModelScope.launch {
                    applyGroupAccess(coursesRepository.loadCourses())
                    loadAchievements()
                }
            }
        }
    }

    private suspend fun applyGroupAccess(group: CourseGroup) {
        val hasAccess = geoRepository.isAvailable()
        // One copy writes group, access and isLoading together, so the courses never appear while
        // still flagged as loading.
        updateState { it.copy(group = group, hasAccess = hasAccess, isLoading = false) }
    }

    private suspend fun loadAchievements() {
        // Runs on the dispatcher the repository supplies rather than the ViewModel's default one.
        val achievementsResult = withContext(achievementRepository.dispatcher) {
            achievementRepository.fetchAchievements()
        }

        // An error is dropped: no effect is sent and the state is left as it was, so the courses
        // stay on screen.
        when (achievementsResult) {
            is ResultError -> Unit
            is ResultSuccess -> sendEffect(CoursesLoaded(achievementsResult.data))
        }
    }
}
