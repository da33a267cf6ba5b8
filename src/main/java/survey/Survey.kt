package survey

import androidx.annotation.StringRes

/**
 * Like UiText, pairs a shown resource with a plain value.
 */
data class FeedbackOption(@StringRes val resId: Int, val value: String)

/** A text shown from its resource, with the plain [value] for analytics. */
data class UiText(@StringRes val resId: Int = 0, val value: String = "")

/** The survey screen is done and closes. */
data object CloseSurvey
