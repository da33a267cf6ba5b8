/*
 * Defines the challenge list's state, user actions and navigation targets.
 */
package challenges

import domain.Challenge
import model.ChallengeArgs

data class ChallengesState(val isLoading: Boolean = false, val challenges: List<Challenge> = emptyList())

/**
 * OpenChallenge and OpenTask both carry the full challenge and differ only in the screen they lead
 * to.
 */
sealed interface ChallengesAction
data class OpenChallenge(val challenge: Challenge) : ChallengesAction
data class OpenTask(val challenge: Challenge) : ChallengesAction
data object Refresh : ChallengesAction

/**
 * Navigation targets that carry ChallengeArgs rather than the domain Challenge.
 */
data class Details(val challenge: ChallengeArgs)
data class Task(val challenge: ChallengeArgs)
