/*
 * Starts background refreshes when the main screen's ViewModel is created, and forwards app-wide
 * bus events to the UI. Activation, profile, subscription and quests each refresh in their own
 * viewModelScope coroutine. Activation is skipped when the saved route state marks the user as
 * already activated. Every bus message is reduced to a bare Unit signal on events.
 */
package io.telvador.finelo.main.presentation.screen

import analytics.AnalyticsRepository
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import lesson.LessonRepository
import eventbus.AppEventBus
import io.telvador.finelo.main.presentation.navigation.isTreatedAsActivated
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import preferences.AppPreferencesRepository
import profile.ProfileRepository
import settings.ProfileSettingsRepository
import subscription.SubscriptionRepository

class MainScreenViewModel(
    savedStateHandle: SavedStateHandle,
    private val profileRepository: ProfileRepository,
    private val subscriptionRepository: SubscriptionRepository,
    private val appPreferencesRepository: AppPreferencesRepository,
    appEventBus: AppEventBus,
    private val analyticsRepository: AnalyticsRepository,
    private val questRepository: ProfileSettingsRepository,
    private val lessonRepository: LessonRepository,
    private val firstOpenTimeMs: Long,
) : ViewModel() {

    /**
     * With no replay or buffer, emit suspends until current collectors take the value, and a
     * signal sent while nothing collects is lost.
     */
    private val sharedEvents = MutableSharedFlow<Unit>()
    val events = sharedEvents.asSharedFlow()

    init {
        val treatAsActivated = savedStateHandle.isTreatedAsActivated()

        // Skipping here relies only on the saved-state flag, so a route created with the flag set
        // never triggers an activation refresh from this screen.
        if (!treatAsActivated) {
            viewModelScope.launch { subscriptionRepository.refreshActivation() }
        }

        // Separate launches let each refresh run without waiting on the others; all are cancelled
        // when the ViewModel is cleared.
        viewModelScope.launch { profileRepository.refreshProfile() }
        viewModelScope.launch { subscriptionRepository.refreshSubscription() }
        viewModelScope.launch { questRepository.refreshQuests() }

        // Tied to viewModelScope, so the subscription ends with the ViewModel; the bus payload is
        // discarded.
        appEventBus.subscribe(viewModelScope) {
            sharedEvents.emit(Unit)
        }
    }
}
