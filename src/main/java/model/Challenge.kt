/*
 * A serializable argument object naming a challenge with its title, difficulty, subtitle and lock
 * flag.
 */
package model

import common.Difficulty
import kotlinx.serialization.Serializable

@Serializable
data class ChallengeArgs(
    val challengeId: String,
    val title: String,
    val difficulty: Difficulty,
    val subtitle: String,
    val isLocked: Boolean,
)
