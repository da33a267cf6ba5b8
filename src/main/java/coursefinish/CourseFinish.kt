/*
 * Defines the end-of-course survey's text and validation state and its submit and skip actions.
 */
package coursefinish

import input.InputValidationResult
import profile.Profile

data class CourseFinishSurveyState(
    val text: String = "",
    val inputResult: InputValidationResult? = null,
    val profile: Profile? = null,
    val isSubmitted: Boolean = false,
)

/**
 * Submit carries the course id, so the answer is tied to that course.
 */
sealed interface CourseFinishSurveyAction {
    data class TextChanged(val text: String) : CourseFinishSurveyAction
    data class Submit(val courseId: String) : CourseFinishSurveyAction
    data object Skip : CourseFinishSurveyAction
}
