/*
 * Serializable challenge domain types: the challenge, its tasks with progress and status, an
 * active challenge, and details.
 */
package domain

import common.Difficulty
import kotlinx.serialization.Serializable

enum class ChallengeStatus { NOT_STARTED, IN_PROGRESS, COMPLETED }

@Serializable
data class Challenge(val id: String, val title: String, val subtitle: String, val difficulty: Difficulty)

/**
 * progress and status are kept as separate fields.
 */
@Serializable
data class ChallengeTask(val taskId: String, val title: String, val progress: Int, val status: ChallengeStatus)

/**
 * Groups the challenge's tasks under its id and title.
 */
@Serializable
data class ActiveChallengeUiState(val challengeId: String, val title: String, val tasks: List<ChallengeTask>)

/**
 * xp is a raw number here. ChallengeDetailsState turns it into text.
 */
@Serializable
data class ChallengeDetails(val description: String, val xp: Int, val learnItems: List<String>, val quizItems: List<String>)
