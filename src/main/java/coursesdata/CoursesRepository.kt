/*
 * Loads the course catalog, filtered course lists and course details from the backend, and posts
 * achievement openings. Each method is one get or post, and any failure comes straight from
 * BackendClient.
 */
package coursesdata

import catalog.CourseGroup
import io.telvador.finelo.app.BackendClient
import kotlinx.serialization.Serializable
import model.CourseSummary

@Serializable
data class CourseDetails(val id: String, val title: String, val level: String, val description: String, val lessons: List<String>)

@Serializable
data class AchievementOpening(val groupId: String, val achievementId: String)

/** The course catalog, from the backend. */
class CoursesRepository(private val backend: BackendClient) {
    /**
     * Returns the catalog as one CourseGroup.
     */
    suspend fun loadCourses(): CourseGroup = backend.get("courses")

    /**
     * level and filterOption go into the query as they are.
     */
    suspend fun getCourses(level: String, filterOption: String): List<CourseSummary> =
        backend.get("courses/list?level=$level&filter=$filterOption")

    suspend fun getCourseDetails(courseId: String): CourseDetails = backend.get("courses/details?id=$courseId")

    /**
     * Posts the group and achievement ids as an AchievementOpening body.
     */
    suspend fun openAchievement(groupId: String, achievementId: String): Unit =
        backend.post("courses/achievement", AchievementOpening(groupId, achievementId))
}
