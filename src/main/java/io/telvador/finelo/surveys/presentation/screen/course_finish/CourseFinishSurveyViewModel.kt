/*
 * Collects a free-text answer when a course is finished. The profile is loaded into state at
 * start. Each text change is validated: Valid and Empty results store the text, and an Invalid
 * result leaves the previous text. Only a Valid result is kept as inputResult. Submit goes ahead
 * only when that stored result is Valid, then saves the answer, tracks analytics, marks the survey
 * submitted and closes it. Skip only tracks and closes.
 */
package io.telvador.finelo.surveys.presentation.screen.course_finish

import validation.InputRequestValidator
import profile.ProfileRepository
import analytics.LeaderboardAnalyticsManager
import coursefinish.CourseFinishSurveyAction
import coursefinish.CourseFinishSurveyState
import input.InputValidationResult
import base.BaseViewModel
import profile.SurveyAnswer
import survey.CloseSurvey
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

internal class CourseFinishSurveyViewModel(
    private val profileRepository: ProfileRepository,
    private val npsAnalyticsManager: LeaderboardAnalyticsManager,
    private val inputRequestValidator: InputRequestValidator,
) : BaseViewModel<CourseFinishSurveyState>(initial = CourseFinishSurveyState()) {

    init {
        viewModelScope.launch { loadProfile() }
    }

    fun onAction(action: CourseFinishSurveyAction) {
        when (action) {
            is CourseFinishSurveyAction.Skip -> viewModelScope.launch { skip() }
            is CourseFinishSurveyAction.Submit -> viewModelScope.launch { submit(action) }
            is CourseFinishSurveyAction.TextChanged -> {
                val text = action.text

                // Validation runs on every change, and submit later relies only on the stored
                // result instead of validating again.
                when (val result = inputRequestValidator.validate(text)) {
                    is InputValidationResult.Valid -> {
                        postEvent { it.copy(text = text, inputResult = result) }
                    }

                    is InputValidationResult.Empty -> {
                        // Empty text is stored but leaves no result, which blocks submit.
                        postEvent { it.copy(text = text, inputResult = null) }
                    }

                    is InputValidationResult.Invalid -> {
                        // Invalid input is not stored: the text keeps its last accepted value, and
                        // the cleared result blocks submit until a Valid input arrives.
                        postEvent { it.copy(inputResult = null) }
                    }
                }
            }
        }
    }

    private suspend fun loadProfile() {
        // Failures are ignored, so the profile keeps its initial value.
        runCatching { profileRepository.getProfile() }.onSuccess { profile -> postEvent { it.copy(profile = profile) } }
    }

    private suspend fun submit(action: CourseFinishSurveyAction.Submit) {
        // The text comes from state, not the action, so it is the last text that passed
        // validation. Only courseId is taken from the action.
        val text = state.value.text
        if (state.value.inputResult != InputValidationResult.Valid) return
        profileRepository.submitSurvey(SurveyAnswer(SURVEY, text, courseId = action.courseId))
        npsAnalyticsManager.trackSurveySubmitted(SURVEY, mapOf("course" to action.courseId))
        postEvent { it.copy(isSubmitted = true) }
        // The effect is sent after isSubmitted is set, so the submitted state is already in place
        // when the survey closes.
        sendEffect(CloseSurvey)
    }

    private suspend fun skip() {
        npsAnalyticsManager.trackSurveySkipped(SURVEY)
        sendEffect(CloseSurvey)
    }

    private companion object {
        const val SURVEY = "course_finish_survey"
    }
}
