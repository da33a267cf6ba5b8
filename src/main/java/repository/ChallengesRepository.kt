/*
 * Maps each challenge operation to one backend request and keeps no state of its own. Ids travel
 * as query parameters, except in completeTask. Failures are not caught here, so they reach the
 * caller. updateTask posts the task object itself, while completeTask posts a TaskCompletion
 * pairing the two ids.
 */
package repository

import challengemodel.ChallengeQuestion
import domain.ActiveChallengeUiState
import domain.Challenge
import domain.ChallengeDetails
import domain.ChallengeTask
import io.telvador.finelo.app.BackendClient
import kotlinx.serialization.Serializable

/**
 * Body of the complete request; both ids go in the body rather than the query.
 */
@Serializable
data class TaskCompletion(val challengeId: String, val taskId: String)

/** Challenges, their tasks and questions, and the user's progress, on the backend. */
class ChallengesRepository(private val backend: BackendClient) {
    suspend fun getChallenges(): List<Challenge> = backend.get("challenges")

    suspend fun getChallengeDetails(challengeId: String): ChallengeDetails = backend.get("challenges/details?id=$challengeId")

    suspend fun getActiveChallenge(challengeId: String): ActiveChallengeUiState = backend.get("challenges/active?id=$challengeId")

    suspend fun updateTask(challengeId: String, task: ChallengeTask): Unit = backend.post("challenges/task?id=$challengeId", task)

    suspend fun getTaskQuestions(challengeId: String, taskId: String): List<ChallengeQuestion> =
        backend.get("challenges/questions?id=$challengeId&task=$taskId")

    suspend fun completeTask(challengeId: String, taskId: String): Unit = backend.post("challenges/complete", TaskCompletion(challengeId, taskId))
}
