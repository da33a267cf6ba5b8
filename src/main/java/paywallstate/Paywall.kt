/*
 * Paywall prices and student count as display text, the selected offer, a loading flag and a close
 * signal.
 */
package paywallstate

data class PaywallScreenState(
    val weeklyPrice: String,
    val monthlyPrice: String,
    val studentsCount: String,
    val selectedOfferId: Int? = null,
    val isLoading: Boolean = false,
)

data object ClosePaywall
