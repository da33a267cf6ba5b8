/*
 * A titled, serializable group of course summaries, as the course catalog loads it.
 */
package catalog

import kotlinx.serialization.Serializable
import model.CourseSummary

@Serializable
data class CourseGroup(val id: String, val title: String, val courses: List<CourseSummary>)
