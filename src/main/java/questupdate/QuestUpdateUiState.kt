/*
 * State of the quest update screen: loading, completion, confetti, streak and error flags, the
 * input request, username, progress, quest list and whether all quests are done.
 */
package questupdate

import input.InputRequestState
import settings.Quest

data class QuestUpdateUiState(
    val isLoading: Boolean,
    val isCompleted: Boolean,
    val input: InputRequestState,
    val username: String,
    val showConfetti: Boolean,
    val isStreakUpdated: Boolean,
    val progress: Float,
    val quests: List<Quest>,
    val isAllDone: Boolean,
    val hasError: Boolean,
)
