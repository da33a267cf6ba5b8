/*
 * Drives the quiz result screen. On construction it starts observing the quiz result, decodes the
 * route's JSON argument into QuizResultContent, and sends it as ArgsPassed. It then separately
 * observes the streak and loads quest progress for the decoded course. handleAction reads the
 * current state once and sends exactly one navigation event, checking access, then review, then
 * guide completion, in that order.
 */
package io.telvador.finelo.quiz_lesson.presentation.screens.quiz_result.viewmodel

import settings.ProfileSettingsRepository
import quizresult.QuizResultAction
import quizresult.QuizResultEvent
import quizresult.QuizResultState
import common.BaseViewModel
import model.QuizResultContent
import features.TestFeatureManager
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import questparams.CompleteQuestParams
import io.telvador.finelo.learning_pathway_v2.presentation.navigation.LearningPathwayRoute
import java.text.DecimalFormat
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import streak.StreakRepository
import review.ReviewNavigationParams

class QuizLessonResultViewModel(
    savedStateHandle: SavedStateHandle,
    private val quizLessonRepository: StreakRepository,
    private val streakRepository: StreakRepository,
    private val questRepository: ProfileSettingsRepository,
    private val numberFormatter: DecimalFormat,
    private val testFeatureManager: TestFeatureManager,
) : BaseViewModel<QuizResultState, QuizResultEvent, QuizResultAction>(QuizResultState()) {

    init {
        // Each launch is its own coroutine in viewModelScope, so the three jobs started in init
        // run concurrently and are all cancelled when the view model is cleared.
        viewModelScope.launch {
            quizLessonRepository.observeQuizResult()
        }
        val routeArgument = savedStateHandle.toRoute<LearningPathwayRoute.QuizLessonResults>()
        val arguments = Json.decodeFromString(
            QuizResultContent.serializer(),
            routeArgument.argument
        )

        sendAction(QuizResultAction.ArgsPassed(arguments))
        viewModelScope.launch {
            streakRepository.observeStreak()
        }
        viewModelScope.launch {
            // This needs courseName from the decoded arguments, so it has to be launched after
            // decoding.
            questRepository.loadQuestProgress(arguments.courseName)
        }
    }

    /**
     * Each check compares with false, so a null flag passes like true. For example, hasAccess
     * null, hasReviewed true and hasCompletedGuide false sends NavigateToGuide. Only when no flag
     * is false does CloseScreen(true) go out.
     */
    fun handleAction() {
        val state = state.value
        if (state.hasAccess == false) {
            sendEvent(QuizResultEvent.CloseScreen(false))
            return
        }
        // The review params carry hasCompletedGuide, so the guide step can still be decided after
        // the review.
        if (state.hasReviewed == false) {
            sendEvent(
                QuizResultEvent.OpenReview(
                    params = ReviewNavigationParams(hasCompletedGuide = state.hasCompletedGuide)
                )
            )
            return
        }
        if (state.hasCompletedGuide == false) {
            sendEvent(QuizResultEvent.NavigateToGuide(params = CompleteQuestParams()))
            return
        }
        sendEvent(QuizResultEvent.CloseScreen(true))
    }
}
