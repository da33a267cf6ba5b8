/*
 * State of the subscription-expired screen, with loading off by default, and its three actions.
 */
package expired

data class SubscriptionExpiredState(val isLoading: Boolean = false)

sealed interface SubscriptionExpiredAction {
    data object ShowError : SubscriptionExpiredAction
    data object Dismiss : SubscriptionExpiredAction
    data object Continue : SubscriptionExpiredAction
}
