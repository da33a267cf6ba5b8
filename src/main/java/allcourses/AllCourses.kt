package allcourses

import kotlinx.serialization.Serializable
import model.CourseSummary

/** Which courses to list: a level, and "all", "open" or "locked". */
@Serializable
data class AllCoursesArgs(val summary: String, val option: String)

/**
 * Both defaults are empty, so a new state shows no courses and no balance.
 */
data class AllCoursesUiState(val courses: List<CourseSummary> = emptyList(), val balance: String = "")
