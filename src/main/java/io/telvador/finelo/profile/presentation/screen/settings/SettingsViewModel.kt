/*
 * Holds the settings screen state: the profile, the stored auth token and the subscriptions of the
 * given user id. Creation launches two independent coroutines. One stores the token and then
 * fetches the profile, and the other loads subscriptions, with no fixed order between them.
 * updateName launches a rename whose returned profile replaces the one in state. Failed profile
 * fetches, renames and subscription loads leave the state unchanged.
 */
package io.telvador.finelo.profile.presentation.screen.settings

import analytics.AuthAnalyticsManager
import androidx.lifecycle.viewModelScope
import auth.AuthRepository
import base.BaseViewModel
import kotlinx.coroutines.launch
import settings.SettingsUiState
import subscription.SubscriptionRepository
import preferences.AppPreferencesRepository
import appdata.UserDataRepository

internal class SettingsViewModel(
    private val authenticationRepository: AuthRepository,
    private val userDataRepository: UserDataRepository,
    private val appPreferencesRepository: AppPreferencesRepository,
    private val profileAnalyticsManager: AuthAnalyticsManager,
    private val subscriptionRepository: SubscriptionRepository,
    userId: Long,
) : BaseViewModel<SettingsUiState>(
    initialState = SettingsUiState(
        userId = userId.toString()
    )
) {

    init {
        viewModelScope.launch { loadProfile() }
        viewModelScope.launch { observeSubscriptions() }
    }

    private suspend fun loadProfile() {
        // The token is written first; this call is outside runCatching, so an exception here ends
        // the coroutine before the fetch.
        refreshAuthToken()
        runCatching { authenticationRepository.fetchProfile() }.onSuccess { profile -> handleAction { it.copy(profile = profile) } }
    }

    private suspend fun observeSubscriptions() {
        // This is a one-shot load, and any exception from parsing or the repository is discarded.
        runCatching { loadSubscriptions() }
    }

    private suspend fun performNameUpdate(name: String) {
        runCatching { authenticationRepository.updateName(name) }.onSuccess { profile -> handleAction { it.copy(profile = profile) } }
    }

    private suspend fun refreshAuthToken() {
        val authToken = appPreferencesRepository.getAuthToken()
        handleAction { it.copy(authToken = authToken) }
    }

    private suspend fun loadSubscriptions() {
        val userId = uiState.value.userId.toLong()
        val subscriptions = subscriptionRepository.getSubscriptions(userId)
        handleAction { it.copy(subscriptions = subscriptions) }
    }

    internal fun updateName(name: String) {
        viewModelScope.launch { performNameUpdate(name) }
    }
}
