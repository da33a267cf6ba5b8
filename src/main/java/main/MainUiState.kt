/*
 * Holds the main screen's loading flags, root-device popup flag, sign-in and onboarding status,
 * and start destination.
 */
package main

import navigation.NavRoute

data class MainUiState(
    val isLoadingOnboarding: Boolean,
    val isLoadingGlobal: Boolean,
    val showRootDevicePopup: Boolean,
    val isSignedIn: Boolean,
    val isOnboardingCompleted: Boolean,
    val startDestination: NavRoute,
)
