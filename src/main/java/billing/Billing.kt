package billing

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

/** Hears how a purchase ended. */
interface PurchaseResultListener {
    fun onPurchaseCompleted(purchase: Purchase)
    /**
     * These defaults do nothing, so a listener must implement only onPurchaseCompleted.
     */
    fun onPurchaseCancelled() {}
    fun onPurchaseFailed(responseCode: Int) {}
    fun onRestoreClick() {}
    fun detach() {}
}

/** A paywall: it picks offers, continues to the purchase and hears its result. */
interface PurchaseListener : PurchaseResultListener {
    fun onOfferSelected(offerId: Int)
    fun onDismiss()
    fun onContinueClicked()
    fun detachPurchaseListener()
}

/** Hands Google Play's purchase updates to the screen that listens now. */
class PurchaseResultProvider : PurchasesUpdatedListener {
    /**
     * Only the listener set here hears updates; while it is null, every update is dropped.
     */
    var listener: PurchaseResultListener? = null

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        val listener = listener ?: return
        when (result.responseCode) {
            // Each purchase in the list is reported on its own; an OK result with a null list
            // reports nothing.
            BillingResponseCode.OK -> purchases.orEmpty().forEach(listener::onPurchaseCompleted)
            BillingResponseCode.USER_CANCELED -> listener.onPurchaseCancelled()
            else -> listener.onPurchaseFailed(result.responseCode)
        }
    }
}
