/*
 * Holds the challenge details screen's text and lists. Its header fields come with it from the
 * start, and the loaded details are merged in later.
 */
package challengedetails

import common.Difficulty
import domain.ChallengeDetails

data class ChallengeDetailsState(
    val isLoading: Boolean,
    val title: String,
    val subtitle: String,
    val description: String,
    val xp: String,
    val quizzesCount: String,
    val difficulty: Difficulty,
    val learnItems: List<String>,
    val quizItems: List<String>,
) {
    /**
     * Clears isLoading and keeps title, subtitle and difficulty. xp becomes, for example, 120 →
     * "120 XP", and quizzesCount is the number of quiz items, for example 3 items → "3".
     */
    fun withDetails(details: ChallengeDetails) = copy(
        isLoading = false,
        description = details.description,
        xp = "${details.xp} XP",
        quizzesCount = details.quizItems.size.toString(),
        learnItems = details.learnItems,
        quizItems = details.quizItems,
    )
}
