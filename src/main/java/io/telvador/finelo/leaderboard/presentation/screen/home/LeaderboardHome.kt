/*
 * Leaderboard home screen state, and its actions written as reducer functions.
 */
package io.telvador.finelo.leaderboard.presentation.screen.home

import io.telvador.finelo.leaderboard.domain.repository.Leaderboard
import profile.Profile

data class LeaderboardHomeState(
    val isPremium: Boolean = false,
    val profile: Profile? = null,
    val leaderboard: Leaderboard? = null,
    val isRefreshing: Boolean = false,
)

/**
 * Each action has the shape (state, current) -> state, which fits BaseViewModel's S.(S) -> S
 * reducer.
 */
sealed interface LeaderboardHomeAction : (LeaderboardHomeState, LeaderboardHomeState) -> LeaderboardHomeState {
    /** Shows the refresh until the next leaderboard arrives. */
    data object Refresh : LeaderboardHomeAction {
        /**
         * current is ignored. Under updateState, both arguments are the same state anyway.
         */
        override fun invoke(state: LeaderboardHomeState, current: LeaderboardHomeState) = state.copy(isRefreshing = true)
    }
}
