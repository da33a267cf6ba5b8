/*
 * Upsell screen contract: a purchase action carries a Context and the offer id, and navigation
 * leaves either for later or by closing.
 */
package subscription

import android.content.Context

data class UpsellState(val isLoading: Boolean = false, val hasAccess: Boolean = false)

sealed interface UpsellAction {
    data class Purchase(val context: Context, val offerId: String) : UpsellAction
    data object Later : UpsellAction
    data class Close(val reason: String = "") : UpsellAction
}

sealed interface UpsellNavigation {
    data object Later : UpsellNavigation
    data object Close : UpsellNavigation
}
