/*
 * Backs the simulator home screen, starting from a preset state and refreshing the profile and the
 * subscription in separate coroutines on creation. It keeps a web socket session and a connection
 * flag, which are closed and reset when the view model is cleared. Achievements are loaded on
 * request, and only a successful result changes the state.
 */
package io.telvador.finelo.simulator.presentation.screen.home

import androidx.lifecycle.viewModelScope
import lesson.LessonRepository
import achievements.AchievementRepository
import profile.ProfileRepository
import repository.SimulatorRepository
import analytics.AuthAnalyticsManager
import result.ResultError
import result.ResultSuccess
import mapper.AssetMapper
import base.BaseViewModel
import websocket.WebSocketSession
import formatting.AmountFormatter
import kotlinx.coroutines.launch
import java.text.DecimalFormat
import subscription.SubscriptionRepository
import input.InputRequestState
import homeui.SimulatorHomeState
import homeui.AchievementsLoaded

internal class SimulatorHomeViewModel(
    private val portfolioAssetsPriceWebSocketFactory: LessonRepository,
    private val profileRepository: ProfileRepository,
    private val subscriptionRepository: SubscriptionRepository,
    private val simulatorRepository: SimulatorRepository,
    private val achievementRepository: AchievementRepository,
    private val simulatorAnalyticsManager: AuthAnalyticsManager,
    private val assetMapper: AssetMapper,
    private val formatter: AmountFormatter,
    private val numberFormatter: DecimalFormat,
    private val refreshIntervalMillis: Long,
) : BaseViewModel<SimulatorHomeState>(
    SimulatorHomeState(true, InputRequestState(), 0, "", "", true, "", true, null)
) {

    private var webSocketSession: WebSocketSession? = null
    private var isConnected = false
    private var sessionStartTime = 0L

    init {
        viewModelScope.launch {
            profileRepository.refreshProfile()
        }

        viewModelScope.launch {
            subscriptionRepository.refreshSubscription()
        }
    }

    /**
     * This runs when the view model is discarded and its scope is cancelled, so the open session
     * is the only thing it must release by hand.
     */
    override fun onCleared() {
        // 1000 is the normal-closure code
        webSocketSession?.close(1000, "end of session")
        // Clearing the reference after closing means a later read finds no session rather than a
        // closed one.
        webSocketSession = null
        isConnected = false
    }

    /**
     * Being a suspend function, it runs in the caller's coroutine. Nothing is caught here, so an
     * exception from the repository reaches the caller.
     */
    suspend fun loadAchievements() {
        // On a ResultError the state is left exactly as it was, with no error shown.
        when (val result = achievementRepository.loadAchievements()) {
            is ResultError -> Unit
            is ResultSuccess -> update(AchievementsLoaded(result.data))
        }
    }
}
