/*
 * Reads the quiz lesson screen's navigation route from SavedStateHandle, decodes its JSON argument
 * string into QuizLessonContent, and sends it to the base view model as an ArgsPassed action
 * during construction. State therefore starts as a default QuizLessonState() and is filled in by
 * handling that action.
 */
package io.telvador.finelo.quiz_lesson.presentation.screens.quiz_lesson.viewmodel

import actions.QuizLessonAction
import quizlesson.QuizLessonState
import profile.ProfileRepository
import common.BaseViewModel
import model.QuizLessonContent
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.toRoute
import analytics.AnalyticsRepository
import io.telvador.finelo.learning_pathway_v2.presentation.navigation.LearningPathwayRoute
import java.text.DecimalFormat
import kotlinx.serialization.json.Json
import streak.StreakRepository

class QuizLessonViewModel(
    private val quizLessonRepository: StreakRepository,
    private val profileRepository: ProfileRepository,
    private val numberFormatter: DecimalFormat,
    private val analyticsRepository: AnalyticsRepository,
    private val json: Json,
    savedStateHandle: SavedStateHandle
) : BaseViewModel<QuizLessonState, QuizLessonEvent, QuizLessonAction>(QuizLessonState()) {

    init {
        val route = savedStateHandle.toRoute<LearningPathwayRoute.QuizLessonScreen>()
        // decodeFromString throws if the argument isn't valid JSON for QuizLessonContent, so a bad
        // route argument makes the view model fail to be created.
        val args = Json.decodeFromString(QuizLessonContent.serializer(), route.argument)
        sendAction(QuizLessonAction.ArgsPassed(args))
    }
}
