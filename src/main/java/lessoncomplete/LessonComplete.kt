/*
 * State and loaders for the lesson-complete screen. Each extension function on
 * LessonCompleteViewModel reads one source (streak, leaderboard, preferences or quests) and folds
 * it into LessonCompleteState through updateState. TrackCompleteCoroutine only reports to
 * analytics. The loaders touch separate fields, except lessonId, which both the streak and
 * preferences loaders set to the same route value. Their order therefore does not change the final
 * state.
 */
package lessoncomplete

import io.telvador.finelo.leaderboard.domain.repository.Leaderboard
import io.telvador.finelo.lesson.presentation.screen.lesson_complete.LessonCompleteViewModel
import io.telvador.finelo.navigation.CompleteNavigationParams
import lesson.LessonReviewArgs
import questparams.CompleteQuestParams
import review.ReviewNavigationParams

data class LessonCompleteState(
    val lessonId: String = "",
    val needsCompleteDialog: Boolean = false,
    val reviewDone: Boolean = false,
    val questDone: Boolean = false,
    val streakUpdated: Boolean = false,
    val streakDays: Int = 0,
    val leaderboard: Leaderboard? = null,
)

sealed interface LessonCompleteAction {
    data object CompleteWithSuccessAction : LessonCompleteAction
}

/**
 * These are standalone types; only CompleteWithSuccessAction is a LessonCompleteAction.
 */
data object InitialLoadAction
data object NoOpAction
data object DismissAction
data class ShowCompleteDialogAction(val params: CompleteNavigationParams)
data class ShowStreakAction(val params: ReviewNavigationParams)
data class ShowQuestAction(val params: CompleteQuestParams)
data class ShowReviewAction(val reviewArgs: LessonReviewArgs)

internal suspend fun LessonCompleteViewModel.LoadStreakCoroutine() {
    /**
     * A null streak returns early and leaves streakUpdated false and streakDays 0.
     */
    val streak = streakRepository.getStreak() ?: return
    updateState { copy(lessonId = routeArgs.lessonId, streakUpdated = streak.extendedToday, streakDays = streak.days) }
}

internal suspend fun LessonCompleteViewModel.LoadLeaderboardCoroutine() {
    // A failed fetch yields null and returns early, leaving leaderboard unchanged.
    val leaderboard = runCatching { leaderboardRepository.getLeaderboard(routeArgs.lessonId) }.getOrNull() ?: return
    updateState { copy(leaderboard = leaderboard) }
}

/** The dialog shows once per install, after the first lesson; the review counts as done once taken. */
internal suspend fun LessonCompleteViewModel.LoadPreferencesCoroutine() {
    // The read comes before the write. The first call sees false, stores true and asks for the
    // dialog; every later call sees true. Reading after the write would never show it.
    val dialogShown = appPreferencesRepository.getPreference(KEY_DIALOG_SHOWN, false)
    if (!dialogShown) appPreferencesRepository.setPreference(KEY_DIALOG_SHOWN, true)
    val reviewDone = appPreferencesRepository.getPreference(KEY_REVIEW_DONE, false)
    updateState { copy(lessonId = routeArgs.lessonId, needsCompleteDialog = !dialogShown, reviewDone = reviewDone) }
}

internal suspend fun LessonCompleteViewModel.LoadQuestCoroutine() {
    // Refreshes first, then reads the quests StateFlow's current value.
    questRepository.refreshQuests()
    val quests = questRepository.quests.value
    // An empty list counts as not done, since all() alone would return true for it. So [] gives
    // false, two completed quests give true, and one open quest of two gives false.
    updateState { copy(questDone = quests.isNotEmpty() && quests.all { it.completed }) }
}

internal suspend fun LessonCompleteViewModel.TrackCompleteCoroutine() {
    lessonAnalyticsManager.trackLessonCompleted(routeArgs.lessonId)
}

/**
 * Renaming either key makes existing installs read the default false again, so the dialog shows
 * once more.
 */
const val KEY_DIALOG_SHOWN = "lesson_complete_dialog_shown"
const val KEY_REVIEW_DONE = "lesson_review_done"
