/*
 * Holds the home screen state as a StateFlow and fills it on creation from three independent
 * loads: profile, subscription and a test-feature flag.
 */
package io.telvador.finelo.home.presentation.screen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import features.TestFeatureManager
import homescreen.HomeUiState
import java.text.DecimalFormat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import profile.ProfileRepository
import subscription.SubscriptionRepository

internal class HomeScreenViewModel(
    private val profileRepository: ProfileRepository,
    private val subscriptionRepository: SubscriptionRepository,
    private val numberFormatter: DecimalFormat,
    private val refreshIntervalMillis: Long,
    private val testFeatureManager: TestFeatureManager,
) : ViewModel() {
    private val mutableUiState = MutableStateFlow(HomeUiState())
    /**
     * Only this class writes the state; observers get this read-only view.
     */
    val uiState = mutableUiState.asStateFlow()

    init {
        // The three loads run in separate coroutines and may finish in any order; each update
        // changes only its own field in one atomic step, so a late result never overwrites
        // another's.
        viewModelScope.launch {
            val profile = profileRepository.loadProfile()
            mutableUiState.update { it.copy(profile = profile) }
        }
        viewModelScope.launch {
            val subscription = subscriptionRepository.loadSubscription()
            mutableUiState.update { it.copy(subscription = subscription) }
        }
        viewModelScope.launch {
            val isTestFeatureEnabled = testFeatureManager.isEnabled()
            mutableUiState.update { it.copy(isTestFeatureEnabled = isTestFeatureEnabled) }
        }
    }
}
