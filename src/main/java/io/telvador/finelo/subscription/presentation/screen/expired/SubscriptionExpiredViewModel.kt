/*
 * Backs the subscription-expired screen. On creation it registers as the purchase listener, shows
 * loading and checks the user's subscription status. That check navigates to an error on a
 * ResultError and dismisses the screen on any other result. A completed purchase is handed to the
 * subscription manager with dismissal as its callback. A restore re-runs the status check. A
 * cancellation navigates on to Continue, while a failure only clears loading.
 */
package io.telvador.finelo.subscription.presentation.screen.expired

import subscription.SubscriptionManager
import result.ResultError
import expired.SubscriptionExpiredState
import expired.SubscriptionExpiredAction
import base.BaseViewModel
import auth.AuthRepository
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.launch
import billing.PurchaseResultProvider
import billing.PurchaseResultListener

internal class SubscriptionExpiredViewModel(
    private val savedStateHandle: SavedStateHandle,
    private val purchaseResultProvider: PurchaseResultProvider,
    private val subscriptionManager: SubscriptionManager,
    private val userId: Long,
    private val quizAnalyticsManager: AuthRepository,
) : BaseViewModel<SubscriptionExpiredState>(SubscriptionExpiredState()), PurchaseResultListener {

    init {
        purchaseResultProvider.listener = this
        // Loading is set before the status check starts. Nothing in that check clears it; only the
        // restore, cancel and failure paths do.
        postEvent { it.copy(isLoading = true) }

        viewModelScope.launch { checkSubscriptionStatus() }
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so these fields are
     * assigned after the init block above. Nothing started from init reads them.
     */
    private var selectedOfferId: String? = savedStateHandle["selectedOfferId"]
    private var selectedOfferAmount: Double? = savedStateHandle["selectedOfferAmount"]
    private var selectedOfferCurrency: String? = savedStateHandle["selectedOfferCurrency"]

    private suspend fun checkSubscriptionStatus() {
        val result = subscriptionManager.fetchStatus(userId, false)

        // Only a ResultError counts as failure; every other result type dismisses the screen.
        if (result is ResultError) {
            postNavigation(SubscriptionExpiredAction.ShowError)
        } else {
            postNavigation(SubscriptionExpiredAction.Dismiss)
        }
    }

    override fun onPurchaseCompleted(purchase: Purchase) {
        viewModelScope.launch { handlePurchase(purchase) }
    }

    override fun onRestoreClick() {
        viewModelScope.launch { restorePurchases() }
    }

    override fun onPurchaseCancelled() {
        // Navigation is launched asynchronously, while loading is cleared at once on the calling
        // thread.
        viewModelScope.launch { continueAfterExpiry() }
        postEvent { it.copy(isLoading = false) }
    }

    override fun onPurchaseFailed(responseCode: Int) {
        // Failure neither navigates nor retries, so the screen stays open.
        postEvent { it.copy(isLoading = false) }
    }

    override fun detach() {
        purchaseResultProvider.listener = null
    }

    private suspend fun restorePurchases() {
        // After restoring, the status check always navigates, to ShowError or Dismiss, before
        // loading is cleared.
        postEvent { it.copy(isLoading = true) }
        subscriptionManager.restorePurchases(userId)
        checkSubscriptionStatus()
        postEvent { it.copy(isLoading = false) }
    }

    private suspend fun handlePurchase(purchase: Purchase) {
        // Dismiss is passed as a callback, so whether and when it runs depends on the manager's
        // handling of the purchase.
        subscriptionManager.handlePurchase(purchase) { postNavigation(SubscriptionExpiredAction.Dismiss) }
    }

    private suspend fun continueAfterExpiry() {
        postNavigation(SubscriptionExpiredAction.Continue)
    }
}
