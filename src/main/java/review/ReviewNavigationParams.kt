/*
 * Serializable arguments for opening review; every field has a default.
 */
package review

@kotlinx.serialization.Serializable
data class ReviewNavigationParams(
    val lessonId: String = "",
    val streakUpdated: Boolean = false,
    val questDone: Boolean = false,
    val hasCompletedGuide: Boolean? = null,
)
