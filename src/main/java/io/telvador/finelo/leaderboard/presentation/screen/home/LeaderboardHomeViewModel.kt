package io.telvador.finelo.leaderboard.presentation.screen.home

import androidx.lifecycle.viewModelScope
import io.telvador.finelo.core.presentation.BaseViewModel
import io.telvador.finelo.leaderboard.domain.repository.LeaderboardRepository
import analytics.LeaderboardAnalyticsManager
import profile.ProfileRepository
import io.telvador.finelo.subscription.domain.repository.SubscriptionRepository
import kotlinx.coroutines.launch
import java.text.DecimalFormat

/**
 * Holds the leaderboard home screen state for the leaderboard identified by leaderboardId.
 */
class LeaderboardHomeViewModel(
    private val subscriptionRepository: SubscriptionRepository,
    private val profileRepository: ProfileRepository,
    private val numberFormatter: DecimalFormat,
    private val leaderboardRepository: LeaderboardRepository,
    private val leaderboardAnalyticsManager: LeaderboardAnalyticsManager,
    private val leaderboardId: Long,
) : BaseViewModel<LeaderboardHomeState>(initialState = LeaderboardHomeState()) {

    /**
     * Subscription, profile and leaderboard loading each run in their own coroutine, so a slow or
     * suspended step never delays the others.
     */
    init {
        viewModelScope.launch { observeSubscription() }
        viewModelScope.launch { loadProfile() }
        // Refresh is applied before observation starts, so the first observed leaderboard value
        // follows a refresh request.
        setState(LeaderboardHomeAction.Refresh)
        viewModelScope.launch { observeLeaderboard() }
    }
}
