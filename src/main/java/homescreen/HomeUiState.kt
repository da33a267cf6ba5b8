/*
 * Home screen state: an optional profile and subscription, and whether the test feature is on.
 */
package homescreen

import profile.Profile
import subscription.Subscription

data class HomeUiState(
    val profile: Profile? = null,
    val subscription: Subscription? = null,
    val isTestFeatureEnabled: Boolean = false,
)
