/*
 * Runs a satisfaction survey. The user picks a 1 to 5 rating, toggles feedback options from a
 * group chosen by that rating, can type text, and then submits or skips. At start the option
 * groups are put into state and any saved answer for this survey is restored. A rating that
 * crosses between the 1..3 and 4..5 groups clears the selected options. Submit needs a nonzero
 * rating; it saves the answer, tracks it, posts it on the app event bus and closes the survey.
 */
package io.telvador.finelo.surveys.presentation.screen.csat

import io.telvador.finelo.R
import validation.InputRequestValidator
import eventbus.AppEventBus
import analytics.LeaderboardAnalyticsManager
import survey.FeedbackOption
import survey.UiText
import profile.ProfileRepository
import input.InputValidationResult
import csat.CsatAction
import csat.CsatState
import base.BaseViewModel
import profile.SurveyAnswer
import survey.CloseSurvey
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

internal class CsatViewModel(
    private val profileRepository: ProfileRepository,
    private val appEventBus: AppEventBus,
    private val inputRequestValidator: InputRequestValidator,
    private val npsAnalyticsManager: LeaderboardAnalyticsManager,
) : BaseViewModel<CsatState>(CsatState()) {

    /**
     * The two groups are keyed by "negative" and "positive", and both end with the same "Other"
     * option.
     */
    private val feedbackOptions = mapOf(
        "negative" to listOf(
            FeedbackOption(R.string.feedback_lack_practice, "Lack of real practice"),
            FeedbackOption(R.string.feedback_navigation_hard, "Navigation is hard"),
            FeedbackOption(R.string.feedback_no_progress, "Don’t see my progress"),
            FeedbackOption(R.string.feedback_useless_info, "Useless info"),
            FeedbackOption(R.string.feedback_tech_issues, "Tech issues"),
            FeedbackOption(R.string.feedback_other, "Other")
        ),
        "positive" to listOf(
            FeedbackOption(R.string.feedback_easy_to_read_listen, "Easy to read & listen"),
            FeedbackOption(R.string.feedback_informative, "Informative"),
            FeedbackOption(R.string.feedback_clear_explanations, "Clear explanations"),
            FeedbackOption(R.string.feedback_enjoyable_interface, "Enjoyable interface"),
            FeedbackOption(R.string.feedback_other, "Other")
        )
    )

    /**
     * This init block runs after feedbackOptions is initialized, since loadFeedback reads that map.
     */
    init {
        viewModelScope.launch { loadFeedback() }
    }

    fun onAction(action: CsatAction) {
        val isRating = action is CsatAction.Rate
        // Uses the rating stored before this action. The initial 0 counts as not negative, so a
        // first rating of 2 counts as a change of group. Example: going from 5 to 2 gives
        // wasNegative false and isNegative true, so the options are cleared; going from 2 to 3
        // keeps them.
        val wasNegative = stateHolder.value.rating in 1..3

        if (isRating) {
            val rating = action.value
            // Ratings 1..3 and 4..5 belong to different feedback groups
            val isNegative = rating in 1..3

            val ratingText = when (rating) {
                1 -> UiText(
                    resId = R.string.feedback_disapointed,
                    value = "Dissapointed"
                )

                2 -> UiText(
                    resId = R.string.feedback_not_satisfied,
                    value = "Not Satisfied"
                )

                3 -> UiText(resId = R.string.feedback_okay, value = "Okay")
                4 -> UiText(
                    resId = R.string.feedback_satisfied,
                    value = "Satisfied"
                )

                5 -> UiText(
                    resId = R.string.feedback_very_satisfied,
                    value = "Very satisfied"
                )

                else -> UiText()
            }
            if (isNegative != wasNegative) {
                // Posted before the rating update, so the cleared options never appear next to the
                // new rating in a later state.
                postEvent { it.copy(selectedOptions = emptyList()) }
            }
            postEvent { it.copy(rating = rating, ratingText = ratingText) }
        } else if (action is CsatAction.ToggleOption) {
            val currentOptions = stateHolder.value.selectedOptions
            val option = action.option
            // Removing drops every equal entry through filter; adding appends the option at the
            // end.
            val newOptions = if (currentOptions.contains(option)) {
                currentOptions.filter { it != option }
            } else {
                currentOptions + listOf(option)
            }
            postEvent { it.copy(selectedOptions = newOptions) }
        } else if (action is CsatAction.Feedback) {
            val text = action.text
            when (val result = inputRequestValidator.validate(text)) {
                is InputValidationResult.Valid ->
                    postEvent { it.copy(text = text, inputResult = result) }

                is InputValidationResult.Empty ->
                    postEvent { it.copy(text = text, inputResult = null) }

                is InputValidationResult.Invalid -> {
                    // Invalid text is not stored, so state keeps the last accepted text.
                    postEvent { it.copy(inputResult = null) }
                }
            }
        } else if (action is CsatAction.Submit) {
            viewModelScope.launch { submit() }
        } else if (action is CsatAction.Skip) {
            viewModelScope.launch { skip() }
        }
    }

    private suspend fun loadFeedback() {
        // Options are posted before the fetch, so they appear even when no saved answer exists or
        // the fetch throws.
        postEvent { it.copy(options = feedbackOptions) }
        // An exception or a null result ends loading here and leaves the rating at its current
        // value.
        val last = runCatching { profileRepository.getSurvey(SURVEY) }.getOrNull() ?: return
        // A saved answer without a rating restores as 0, which blocks submit until a rating is
        // picked.
        postEvent { it.copy(rating = last.rating ?: 0, text = last.text) }
    }

    private suspend fun submit() {
        val current = state.value
        // A rating of 0 means none was chosen; submit returns silently without saving or closing.
        if (current.rating == 0) return
        val options = current.selectedOptions.map { it.value }
        profileRepository.submitSurvey(SurveyAnswer(SURVEY, current.text, current.rating, options))
        npsAnalyticsManager.trackSurveySubmitted(SURVEY, mapOf("rating" to current.rating, "options" to options.joinToString()))
        // Posted only after submitSurvey returns, so bus listeners never see an answer whose save
        // threw.
        appEventBus.post(SurveyAnswer(SURVEY, current.text, current.rating, options))
        postEvent { it.copy(isSubmitted = true) }
        sendEffect(CloseSurvey)
    }

    private suspend fun skip() {
        // Skipping saves nothing and only records the skip before closing.
        npsAnalyticsManager.trackSurveySkipped(SURVEY)
        sendEffect(CloseSurvey)
    }

    private companion object {
        const val SURVEY = "csat"
    }
}
