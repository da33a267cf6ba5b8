/*
 * Drives the paywall screen by passing its user events to the subscription manager and keeping the
 * chosen offer in three fields, which start from saved-state values. Selecting an offer stores the
 * id and amount that the manager reports back. Continuing sends the stored id on and turns loading
 * on. A successful purchase and a dismiss both emit ClosePaywall. Init registers this object as
 * the purchase listener and starts observing completed purchases for analytics, and
 * detachPurchaseListener undoes that registration.
 */
package io.telvador.finelo.quiz.presentation.screen.paywall

import analytics.AnalyticsRepository
import analyticsutil.trackEvent
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import auth.AuthRepository
import base.BaseViewModel
import billing.PurchaseListener
import billing.PurchaseResultProvider
import com.android.billingclient.api.Purchase
import java.text.DecimalFormat
import kotlinx.coroutines.launch
import auth.LoginUseCase
import paywallstate.ClosePaywall
import paywallstate.PaywallScreenState
import subscription.SubscriptionManager

/**
 * The initial state holds three strings, each made by putting "$ " before a formatted constant:
 * the first two go through priceFormatter and the third through decimalFormatter.
 */
class PaywallViewModel(
    private val savedStateHandle: SavedStateHandle,
    private val purchaseResultProvider: PurchaseResultProvider,
    private val subscriptionManager: SubscriptionManager,
    private val analyticsRepository: AnalyticsRepository,
    private val quizAnalyticsManager: AuthRepository,
    private val calculateOfferPrices: LoginUseCase,
    priceFormatter: DecimalFormat,
    decimalFormatter: DecimalFormat,
) : BaseViewModel<PaywallScreenState>(
    PaywallScreenState(
        "$ ${priceFormatter.format(1.42)}",
        "$ ${priceFormatter.format(4.15)}",
        "$ ${decimalFormatter.format(1000L)}",
    )
), PurchaseListener {

    /**
     * Each of these is null when its key is missing from the saved state. Later assignments change
     * only the field, not savedStateHandle.
     */
    private var selectedOfferId: String? = savedStateHandle["selectedOfferId"]
    private var selectedOfferAmount: Double? = savedStateHandle["selectedOfferAmount"]
    private var selectedOfferCurrency: String? = savedStateHandle["selectedOfferCurrency"]

    init {
        // The provider keeps a reference to this ViewModel until detachPurchaseListener clears it.
        purchaseResultProvider.listener = this

        // Observation runs in viewModelScope, so it stops when the ViewModel is cleared.
        viewModelScope.launch {
            subscriptionManager.observePurchases(
                onPurchaseCompleted = ::logPurchaseEvents
            )
        }
    }

    /**
     * The parameters shadow the fields of the same name, so the ids and amounts logged here come
     * from the manager's callback and not from the current selection.
     */
    private suspend fun logPurchaseEvents(selectedOfferId: String, selectedOfferAmount: Double) {
        analyticsRepository.trackEvent("af_initiated_checkout")
        analyticsRepository.logEvent(
            eventName = "af_subscribe",
            eventValues = mapOf(
                "af_price" to "USD",
                "af_subscription_id" to selectedOfferId
            )
        )
        // The later "af_price" entry replaces the earlier one in the map.
        analyticsRepository.logEvent(
            eventName = "af_start_trial",
            eventValues = mapOf(
                "af_price" to "USD",
                "af_subscription_id" to selectedOfferId,
                "af_price" to selectedOfferAmount,
            )
        )
        // This event always logs the same fixed values, whatever offer was bought.
        analyticsRepository.logEvent(
            eventName = "af_purchase",
            eventValues = mapOf(
                "af_price" to "USD",
                "af_revenue" to 20
            )
        )
    }

    /**
     * The state receives the Int offerId passed in, while the fields receive the id and amount
     * from the callback.
     */
    override fun onOfferSelected(offerId: Int) {
        viewModelScope.launch {
            subscriptionManager.selectOffer(
                offerId = offerId,
                onOfferSelected = { id, amount ->
                    selectedOfferId = id
                    selectedOfferAmount = amount

                    updateState { state ->
                        state.copy(
                            selectedOfferId = offerId,
                        )
                    }
                }
            )
        }

        // This runs right after the coroutine is launched, not after the selection callback, so
        // loading can turn off before the selection lands.
        updateState { it.copy(isLoading = false) }
    }

    override fun onDismiss() {
        sendEffect(ClosePaywall)
    }

    override fun onPurchaseCompleted(purchase: Purchase) {
        viewModelScope.launch {
            subscriptionManager.handlePurchase(
                purchase = purchase,
                onSuccess = {
                    sendEffect(ClosePaywall)
                }
            )
        }
    }

    /**
     * The id may still be null if no offer was selected and none was saved.
     */
    override fun onContinueClicked() {
        viewModelScope.launch {
            subscriptionManager.continuePurchase(
                selectedOfferId = selectedOfferId,
            )
        }
        // Loading turns on at once, without waiting for continuePurchase.
        updateState { it.copy(isLoading = true) }
    }

    override fun detachPurchaseListener() {
        purchaseResultProvider.listener = null
    }
}
