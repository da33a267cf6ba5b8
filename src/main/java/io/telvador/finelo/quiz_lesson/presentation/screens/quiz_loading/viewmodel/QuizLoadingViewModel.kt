/*
 * Decodes the quiz loading route's JSON argument, sends its fields to the state as an ArgsPassed
 * action, and then starts loading quiz data for the lesson. Both steps run once, from init, in
 * that order. The action is sent first, so state holds the lesson details before the load
 * coroutine starts.
 */
package io.telvador.finelo.quiz_lesson.presentation.screens.quiz_loading.viewmodel

import actions.QuizLoadingAction
import quizloading.QuizLoadingState
import common.BaseViewModel
import model.QuizLoadingContent
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import analytics.AnalyticsRepository
import io.telvador.finelo.learning_pathway_v2.presentation.navigation.LearningPathwayRoute
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import streak.StreakRepository

class QuizLoadingViewModel(
    private val quizLessonRepository: StreakRepository,
    private val analyticsRepository: AnalyticsRepository,
    private val json: Json,
    savedStateHandle: SavedStateHandle
) : BaseViewModel<QuizLoadingState, QuizLoadingEvent, QuizLoadingAction>(QuizLoadingState()) {

    init {
        val route = savedStateHandle.toRoute<LearningPathwayRoute.QuizLessonLoading>()
        val args = Json.decodeFromString(QuizLoadingContent.serializer(), route.argument)
        // The content fields are renamed on the way into the action: description becomes
        // lessonName, title becomes courseTitle, and subtitle becomes streamingInstrument.
        val lessonId = args.id
        val lessonName = args.description
        val courseTitle = args.title
        val streamingInstrument = args.subtitle
        sendAction(
            QuizLoadingAction.ArgsPassed(
                lessonId = lessonId,
                lessonName = lessonName,
                courseTitle = courseTitle,
                streamingInstrument = streamingInstrument,
            )
        )
        // The load runs in viewModelScope, so it is cancelled if the view model is cleared before
        // it finishes.
        viewModelScope.launch {
            quizLessonRepository.loadQuizData(lessonId, courseTitle, streamingInstrument)
        }
    }
}
