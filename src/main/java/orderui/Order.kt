/*
 * Order form fields as text, plus the state, actions and effects of the order-complete screen.
 * Share appears as both an action and an effect, each carrying the asset string.
 */
package orderui

import streak.Streak

/**
 * All three fields default to empty text, so OrderState() is a blank form.
 */
data class OrderState(val price: String = "", val amount: String = "", val total: String = "")

data class OrderCompleteState(val streak: Streak? = null, val firstName: String? = null, val isLeadgenBannerVisible: Boolean = false)

sealed interface OrderCompleteAction {
    data object Load : OrderCompleteAction
    data object Continue : OrderCompleteAction
    data object Retry : OrderCompleteAction
    data class Share(val asset: String) : OrderCompleteAction
}

sealed interface OrderCompleteEffect {
    data object Finish : OrderCompleteEffect
    data class Share(val asset: String) : OrderCompleteEffect
}
