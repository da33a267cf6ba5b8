/*
 * Defines the course home's state, actions and the navigation and loaded results.
 */
package coursehome

import achievements.Achievement
import catalog.CourseGroup
import model.CourseSummary

/**
 * group is the whole loaded catalog group and selectedGroup is one course in it. Both can be null.
 */
data class CoursesUiState(
    val isLoading: Boolean = false,
    val group: CourseGroup? = null,
    val hasAccess: Boolean = false,
    val selectedGroup: CourseSummary? = null,
)

sealed interface CoursesAction
/**
 * course is typed Any, so the handler must check its type before using it.
 */
data class GroupClicked(val course: Any, val status: String) : CoursesAction
data class GroupAccessRequested(val group: Any) : CoursesAction
data class OpenAchievement(val groupId: String, val achievementId: String) : CoursesAction
data object Retry : CoursesAction

/**
 * The navigation target, with the course typed as CourseSummary.
 */
data class NavigateToGroup(val course: CourseSummary, val status: String)
/**
 * Carries the achievements that arrive with the loaded courses.
 */
data class CoursesLoaded(val achievements: List<Achievement>)
