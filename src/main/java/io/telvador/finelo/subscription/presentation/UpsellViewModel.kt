/*
 * Runs the upsell screen's purchase flow. A Purchase action sets loading and starts a billing
 * purchase through the repository. The view model receives the outcome as the registered purchase
 * result listener, from construction until detach. The chosen offer id is kept both in a field and
 * in the saved state handle, so a result that arrives after recreation still knows which offer was
 * bought. A completed purchase is verified, loading is cleared and, if verified, an analytics
 * event is logged. One specific offer id also starts a one-time access grant, and cancel or
 * failure only clear loading.
 */
package io.telvador.finelo.subscription.presentation

import pathway.PathwayRepository
import subscription.UpsellAction
import subscription.UpsellNavigation
import subscription.UpsellState
import base.BaseViewModel
import androidx.activity.ComponentActivity
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.Purchase
import analytics.AnalyticsRepository
import kotlinx.coroutines.launch
import billing.PurchaseResultProvider
import billing.PurchaseResultListener

internal class UpsellViewModel(
    private val savedStateHandle: SavedStateHandle,
    private val purchaseResultProvider: PurchaseResultProvider,
    private val upsellManager: PathwayRepository,
    private val userId: Long,
    private val analyticsRepository: AnalyticsRepository,
) : BaseViewModel<UpsellState>(UpsellState()), PurchaseResultListener {

    /**
     * Restored from the saved state handle, so an offer chosen before process recreation is still
     * known when the purchase result comes back.
     */
    private var selectedOfferId: String? = savedStateHandle["selectedOfferId"]
    private var selectedOfferAmount: Double? = savedStateHandle["selectedOfferAmount"]
    private var selectedOfferCurrency: String? = savedStateHandle["selectedOfferCurrency"]

    init {
        // Registering here means results are delivered from creation onward, and detach must be
        // called to stop the provider from holding this instance.
        purchaseResultProvider.listener = this
    }

    override fun onPurchaseCompleted(purchase: Purchase) {
        // The grant runs in its own coroutine, alongside verification, so neither waits for the
        // other and their order of completion is not fixed.
        if (selectedOfferId == "finelo_1999_onetime") {
            viewModelScope.launch { grantOneTimeAccess() }
        }

        viewModelScope.launch { handlePurchase(purchase) }
    }

    override fun onPurchaseCancelled() {
        postEvent { it.copy(isLoading = false) }
    }

    override fun onPurchaseFailed(responseCode: Int) {
        postEvent { it.copy(isLoading = false) }
    }

    override fun onRestoreClick() {
    }

    override fun detach() {
        purchaseResultProvider.listener = null
    }

    fun onAction(action: UpsellAction) {
        when (action) {
            is UpsellAction.Purchase -> {
                // A context that is not a ComponentActivity throws ClassCastException here, before
                // loading is set.
                val activity = action.context as ComponentActivity
                val offerId = action.offerId
                // Loading is set at once, and is cleared only by a completed, cancelled or failed
                // purchase callback.
                postEvent { it.copy(isLoading = true) }

                viewModelScope.launch {
                    startPurchase(activity, offerId)
                }
            }

            UpsellAction.Later -> {
                postNavigation(UpsellNavigation.Later)
            }

            is UpsellAction.Close -> {
                postNavigation(UpsellNavigation.Close)
            }
        }
    }

    private suspend fun startPurchase(context: ComponentActivity, offerId: String) {
        // The id is stored in both places before the billing flow launches, so the result callback
        // can read it.
        selectedOfferId = offerId
        savedStateHandle["selectedOfferId"] = offerId
        upsellManager.launchPurchase(context, offerId)
    }

    private suspend fun handlePurchase(purchase: Purchase) {
        val verified = upsellManager.verifyPurchase(purchase)
        // Loading is cleared whether or not verification succeeds. The analytics event carries the
        // offer id, which is null if none was recorded.
        postEvent { it.copy(isLoading = false) }
        if (verified) analyticsRepository.logEvent("upsell_purchase", mapOf("offer" to selectedOfferId))
    }

    private suspend fun grantOneTimeAccess() {
        // hasAccess is set only when the grant reports true; a false result leaves the state
        // unchanged.
        if (upsellManager.grantOneTimeAccess(userId)) postEvent { it.copy(hasAccess = true) }
    }
}
