/*
 * Defines the satisfaction survey's state, which holds the star rating, the feedback options and
 * free text, and its actions.
 */
package csat

import input.InputValidationResult
import survey.FeedbackOption
import survey.UiText

/**
 * rating is 0 until the user rates. options groups feedback choices under string keys.
 */
data class CsatState(
    val rating: Int = 0,
    val ratingText: UiText = UiText(),
    val options: Map<String, List<FeedbackOption>> = emptyMap(),
    val selectedOptions: List<FeedbackOption> = emptyList(),
    val text: String = "",
    val inputResult: InputValidationResult? = null,
    val isSubmitted: Boolean = false,
)

sealed interface CsatAction {
    data class Rate(val value: Int) : CsatAction
    /**
     * Toggling adds the option to selectedOptions or removes it.
     */
    data class ToggleOption(val option: FeedbackOption) : CsatAction
    data class Feedback(val text: String) : CsatAction
    data object Submit : CsatAction
    data object Skip : CsatAction
}
