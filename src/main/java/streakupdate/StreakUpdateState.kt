/*
 * Streak update screen state; it starts as loading, with no streak or profile yet.
 */
package streakupdate

import profile.Profile
import streak.Streak

data class StreakUpdateState(
    val isLoading: Boolean = true,
    val streak: Streak? = null,
    val profile: Profile? = null,
    val lessonId: String = "",
    val questDone: Boolean = false,
)
