/*
 * Backs the lesson review screen. It starts from a Loading state with no question, no error and a
 * fresh InputRequestState, decodes LessonReviewArgs from the route, records a view event and
 * launches LoadReviewCoroutine.
 */
package io.telvador.finelo.lesson.presentation.screen.lesson_review

import validation.InputRequestValidator
import eventbus.AppEventBus
import profile.ProfileRepository
import base.BaseViewModel
import input.InputRequestState
import state.LoadState
import analytics.LessonAnalytics
import events.ViewEvent
import lesson.LessonReviewArgs
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import lessonreview.LessonReviewState
import lessonreview.LoadReviewCoroutine
import io.telvador.finelo.lesson.presentation.navigation.LessonRoute
import java.text.DecimalFormat
import kotlinx.coroutines.launch

internal class LessonReviewViewModel(
    savedStateHandle: SavedStateHandle,
    internal val profileRepository: ProfileRepository,
    private val numberFormatter: DecimalFormat,
    private val lessonAnalyticsManager: LessonAnalytics,
    private val appEventBus: AppEventBus,
    private val inputRequestValidator: InputRequestValidator,
) : BaseViewModel<LessonReviewState>(
        initialState =
            LessonReviewState(
                loadState = LoadState.Loading,
                question = null,
                lessonId = "",
                streakUpdated = false,
                actionLabel = "",
                error = null,
                reviewInput = InputRequestState(),
            ),
    ) {
    /**
     * Decoded at construction with the route's argTypes map; because LessonReviewScreenRoute has
     * no default args, the back stack entry must have been created with explicit args.
     */
    internal val reviewArgs: LessonReviewArgs =
        savedStateHandle
            .toRoute<LessonRoute.LessonReviewScreenRoute>(
                typeMap = LessonRoute.LessonReviewScreenRoute.argTypes,
            ).args

    init {
        sendEvent(ViewEvent.View.LessonReviewView)
        // The load runs in viewModelScope after the view event is sent and is cancelled when the
        // view model is cleared.
        viewModelScope.launch { LoadReviewCoroutine() }
    }
}
