/*
 * A bare Android ViewModel that keeps an onboarding analytics manager and declares no state or
 * methods.
 */
package io.telvador.finelo.onboarding.presentation.screens.onboarding_welcome

import androidx.lifecycle.ViewModel
import analytics.OnboardingAnalyticsManager

class OnboardingWelcomeViewModel(
    private val onboardingAnalyticsManager: OnboardingAnalyticsManager,
) : ViewModel()
