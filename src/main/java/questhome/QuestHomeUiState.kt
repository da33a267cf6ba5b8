/*
 * Quest home screen state: loading flag, title, quest list and progress as a Float.
 */
package questhome

import settings.Quest

data class QuestHomeUiState(val isLoading: Boolean, val title: String, val quests: List<Quest>, val progress: Float)
