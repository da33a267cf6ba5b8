/*
 * Settings screen state; only userId is required, and the rest starts empty or null.
 */
package settings

import profile.Profile
import subscription.Subscription

data class SettingsUiState(
    val userId: String,
    val authToken: String? = null,
    val profile: Profile? = null,
    val subscriptions: List<Subscription> = emptyList(),
)
