/*
 * Simulator home screen state, and a reducer that puts loaded achievements into it.
 */
package homeui

import achievements.Achievement
import input.InputRequestState

data class SimulatorHomeState(
    val isLoading: Boolean,
    val input: InputRequestState,
    val streak: Int,
    val balance: String,
    val profit: String,
    val isGrowing: Boolean,
    val firstName: String,
    val isPremium: Boolean,
    val achievements: List<Achievement>?,
)

/** Puts the loaded achievements into the home state. */
class AchievementsLoaded(private val achievements: List<Achievement>) : (SimulatorHomeState, SimulatorHomeState) -> SimulatorHomeState {
    /**
     * The second state is ignored, and only achievements change on the first, so a null list
     * becomes the loaded one and every other field keeps its value.
     */
    override fun invoke(state: SimulatorHomeState, current: SimulatorHomeState) = state.copy(achievements = achievements)
}
