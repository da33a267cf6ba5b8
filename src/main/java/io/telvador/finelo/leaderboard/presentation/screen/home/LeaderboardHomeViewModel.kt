/*
 * Drives the leaderboard home screen by merging three sources into one state: the subscription
 * flag, the user profile and the leaderboard stream for the id given at construction. The init
 * block starts each source in its own coroutine, so a collect that keeps suspending does not hold
 * back the others. Every result reaches the UI only through setState copies.
 */
package io.telvador.finelo.leaderboard.presentation.screen.home

import androidx.lifecycle.viewModelScope
import io.telvador.finelo.core.presentation.BaseViewModel
import io.telvador.finelo.leaderboard.domain.repository.LeaderboardRepository
import analytics.LeaderboardAnalyticsManager
import profile.ProfileRepository
import subscription.SubscriptionRepository
import kotlinx.coroutines.launch
import java.text.DecimalFormat
import kotlinx.coroutines.flow.catch

class LeaderboardHomeViewModel(
    private val subscriptionRepository: SubscriptionRepository,
    private val profileRepository: ProfileRepository,
    private val numberFormatter: DecimalFormat,
    private val leaderboardRepository: LeaderboardRepository,
    private val leaderboardAnalyticsManager: LeaderboardAnalyticsManager,
    private val leaderboardId: Long,
) : BaseViewModel<LeaderboardHomeState>(initialState = LeaderboardHomeState()) {

    init {
        viewModelScope.launch { observeSubscription() }
        viewModelScope.launch { loadProfile() }
        setState(LeaderboardHomeAction.Refresh)
        viewModelScope.launch { observeLeaderboard() }
    }

    private suspend fun observeSubscription() {
        // The refresh is awaited before collecting begins.
        subscriptionRepository.refreshSubscription()
        subscriptionRepository.isSubscribed.collect { premium -> setState { copy(isPremium = premium) } }
    }

    private suspend fun loadProfile() {
        // A failing profile fetch is swallowed, and the state keeps its previous profile.
        runCatching { profileRepository.getProfile() }.onSuccess { profile -> setState { copy(profile = profile) } }
    }

    private suspend fun observeLeaderboard() {
        leaderboardAnalyticsManager.trackLeaderboardOpened(leaderboardId)
        // The repository takes a string key, so the numeric id is converted. Both the error branch
        // and the success branch clear isRefreshing, so the indicator is reset whether the stream
        // fails or emits.
        leaderboardRepository.observeLeaderboard(leaderboardId.toString())
            .catch { setState { copy(isRefreshing = false) } }
            .collect { board -> setState { copy(leaderboard = board, isRefreshing = false) } }
    }
}
