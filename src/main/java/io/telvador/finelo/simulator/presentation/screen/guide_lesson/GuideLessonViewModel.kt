/*
 * Walks the user through a list of guides one step at a time, taking the guides from the route
 * arguments and showing them in the state. Each nextStep call moves to the next step of the
 * current guide, or to step 0 of the next guide. After the last step of the last guide it marks
 * the state finished, records completion and stores the completed flag.
 */
package io.telvador.finelo.simulator.presentation.screen.guide_lesson

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import lesson.LessonRepository
import io.telvador.finelo.simulator.presentation.navigation.SimulatorRoute
import kotlinx.coroutines.launch
import preferences.AppPreferencesRepository
import analytics.AuthAnalyticsManager
import base.BaseViewModel
import guideui.GuideLessonState

internal class GuideLessonViewModel(
    savedStateHandle: SavedStateHandle,
    private val appPreferencesRepository: AppPreferencesRepository,
    private val analyticsManager: AuthAnalyticsManager,
    private val guidesRepository: LessonRepository,
) : BaseViewModel<GuideLessonState>(GuideLessonState(false, 0f, false, null, null, emptyList(), false)) {

    private val selection = savedStateHandle.toRoute<SimulatorRoute.GuideLessonRoute>(SimulatorRoute.GuideLessonRoute.typeMap).args
    private var currentGuideIndex = 0
    /**
     * Starting at -1 makes the first nextStep call show step 0 of guide 0.
     */
    private var stepIndex = -1

    init {
        updateState { it.copy(guides = selection.guides) }
        viewModelScope.launch {
            analyticsManager.trackGuideOpened()
        }
    }

    fun nextStep() {
        if (currentGuideIndex < 0) {
            currentGuideIndex = 0
        }

        // With an empty guide list, size - 1 is -1, so the very first call finishes.
        if (currentGuideIndex > selection.guides.size - 1) {
            updateState { it.copy(isFinished = true) }
            viewModelScope.launch {
                analyticsManager.trackGuideCompleted()
            }
            viewModelScope.launch {
                appPreferencesRepository.setGuideCompleted()
            }
            return
        }

        // Example: for guides of 2 and 1 steps, successive calls show (0,0), (0,1), (1,0), and the
        // fourth call moves the index to 2 and finishes.
        if (stepIndex < selection.guides[currentGuideIndex].steps.size - 1) {
            stepIndex += 1
            updateState { it.copy(stepIndex = this@GuideLessonViewModel.stepIndex) }
            return
        }

        // The next guide opens at step 0 without checking its step count.
        currentGuideIndex += 1
        stepIndex = 0

        // Past the last guide, this call goes on to the finish branch above.
        if (currentGuideIndex > selection.guides.size - 1) {
            return nextStep()
        }

        updateState { it.copy(guideIndex = currentGuideIndex, stepIndex = this@GuideLessonViewModel.stepIndex) }
    }
}
