/*
 * Holds an active challenge screen's display state, with defaults for an empty screen.
 */
package activechallenge

data class ActiveChallengeState(
    val title: String = "",
    val isLocked: Boolean = false,
    val isLoading: Boolean = false,
    val progress: Int = 0,
    val isCompleted: Boolean = false,
)
