package challengeresult

/** How a challenge task went: [accuracy] is the share of correct answers, 0 to 1. */
@kotlinx.serialization.Serializable
data class ChallengeResult(val challengeId: String, val taskId: String, val score: Int, val accuracy: Float)
