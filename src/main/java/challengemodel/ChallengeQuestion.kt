/*
 * One serializable quiz question with its answer choices and the correct answer as text.
 */
package challengemodel

@kotlinx.serialization.Serializable
data class ChallengeQuestion(val question: String, val answers: List<String>, val correctAnswer: String)
