/*
 * Drives the order-complete screen: on creation it loads the streak once, mirrors the profile's
 * first name and the banner's dismissal flag, and logs a screen-shown event, each in its own
 * coroutine. User input arrives through onAction, where Continue either finishes the screen or
 * first reveals the leadgen banner. In the banner case, finishing is deferred until observeBanner
 * sees the banner dismissed, so onAction and observeBanner cooperate through showBanner and
 * pendingBannerAction. The route arguments are read once from the SavedStateHandle and only feed
 * analytics.
 */
package io.telvador.finelo.simulator.presentation.screen.order.complete

import analytics.AuthAnalyticsManager
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import base.BaseViewModel
import data.LeadgenBannerRepository
import io.telvador.finelo.simulator.presentation.navigation.SimulatorRoute
import kotlinx.coroutines.launch
import orderui.OrderCompleteAction
import orderui.OrderCompleteEffect
import orderui.OrderCompleteState
import preferences.AppPreferencesRepository
import profile.ProfileRepository
import streak.StreakRepository

internal class OrderCompleteViewModel(
    savedStateHandle: SavedStateHandle,
    private val streakRepository: StreakRepository,
    private val profileRepository: ProfileRepository,
    private val leadgenBannerRepository: LeadgenBannerRepository,
    private val appPreferencesRepository: AppPreferencesRepository,
    private val simulatorAnalyticsManager: AuthAnalyticsManager
) : BaseViewModel<OrderCompleteState>(OrderCompleteState()) {
    /**
     * Decoded from the navigation route with its typeMap at construction time and passed only to
     * the two analytics calls.
     */
    private val orderCompleteRoute = savedStateHandle
        .toRoute<SimulatorRoute.OrderCompleteRoute>(SimulatorRoute.OrderCompleteRoute.typeMap)
        .args

    /**
     * Holds the negation of the latest isBannerDismissed value; it starts true, so a Continue
     * before the first emission shows the banner.
     */
    private var showBanner = true

    // Set once the leadgen banner has been shown instead of finishing the screen
    private var pendingBannerAction = false

    /**
     * Each job gets its own launch because a collect call suspends for as long as its flow keeps
     * emitting, so sequential calls would block the ones after it.
     */
    init {
        viewModelScope.launch { loadStreak() }
        viewModelScope.launch { observeProfile() }
        viewModelScope.launch { observeBanner() }
        viewModelScope.launch { trackScreenShown() }
    }

    private suspend fun loadStreak() {
        val streak = streakRepository.getStreak()
        updateState { copy(streak = streak) }
    }

    private suspend fun observeProfile() {
        profileRepository.profile.collect { profile ->
            updateState { copy(firstName = profile?.firstName) }
        }
    }

    private suspend fun observeBanner() {
        leadgenBannerRepository.isBannerDismissed.collect { hidden ->
            showBanner = !hidden
            // Only a dismissal that follows a banner-showing Continue finishes the screen: with
            // pendingBannerAction true and hidden true, the flag is cleared and Finish is sent; a
            // dismissal with no pending Continue only updates showBanner.
            if (hidden && pendingBannerAction) {
                // Cleared before sending so a repeated true emission cannot send Finish a second
                // time.
                pendingBannerAction = false
                sendEffect(effect = OrderCompleteEffect.Finish)
            }
        }
    }

    private suspend fun trackScreenShown() {
        simulatorAnalyticsManager.trackOrderCompleteShown(orderCompleteRoute)
    }

    private suspend fun markOrderSeen() {
        appPreferencesRepository.setOrderCompleteSeen(true)
    }

    /**
     * Same read as loadStreak, run again on demand when the user retries.
     */
    private suspend fun refreshStreak() {
        val streak = streakRepository.getStreak()
        updateState { copy(streak = streak) }
    }

    private suspend fun trackShare() {
        simulatorAnalyticsManager.trackOrderCompleteShare(orderCompleteRoute)
    }

    fun onAction(action: OrderCompleteAction) {
        when (action) {
            OrderCompleteAction.Load -> {
                viewModelScope.launch { markOrderSeen() }
            }

            OrderCompleteAction.Continue -> {
                // While the banner is not dismissed, Continue reveals it and arms the deferred
                // finish instead of finishing directly.
                if (showBanner) {
                    updateState { copy(isLeadgenBannerVisible = true) }
                    pendingBannerAction = true
                } else {
                    sendEffect(
                        effect = OrderCompleteEffect.Finish,
                    )
                }
            }

            OrderCompleteAction.Retry -> {
                viewModelScope.launch { refreshStreak() }
            }

            is OrderCompleteAction.Share -> {
                // The Share effect is sent at once, and the analytics event runs in parallel
                // without being awaited.
                val asset = action.asset
                viewModelScope.launch { trackShare() }
                sendEffect(
                    effect = OrderCompleteEffect.Share(asset),
                )
            }
        }
    }
}
