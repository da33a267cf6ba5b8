/*
 * Runs the purchase flow between Google Play billing and the backend. selectOffer fetches the
 * offers and remembers the chosen one, and continuePurchase launches billing. handlePurchase has
 * the backend verify the purchase. On success it emits the offer into a shared flow, posts the
 * subscription on the event bus and calls back. observePurchases turns that flow into callbacks.
 */
package subscription

import billing.BillingRepository
import com.android.billingclient.api.Purchase
import eventbus.AppEventBus
import io.telvador.finelo.app.BackendClient
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.serialization.Serializable
import result.Result
import result.ResultError
import result.ResultSuccess
import result.resultOf
import result.ErrorType

@Serializable
data class Offer(val id: String, val amount: Double, val currency: String)

@Serializable
data class PurchaseReceipt(val productId: String, val purchaseToken: String)

/** Offers, purchases and their activation: Google Play takes the payment, the backend verifies it. */
class SubscriptionManager(
    private val backend: BackendClient,
    private val billing: BillingRepository,
    private val appEventBus: AppEventBus,
) {
    /**
     * No replay: offers emitted while nothing collects are dropped, and up to 8 are buffered for a
     * slow collector before emit suspends.
     */
    private val completed = MutableSharedFlow<Offer>(extraBufferCapacity = 8)
    private var selected: Offer? = null

    /** Calls [onPurchaseCompleted] with the offer of each purchase the backend accepts. */
    suspend fun observePurchases(onPurchaseCompleted: suspend (String, Double) -> Unit) {
        completed.collect { onPurchaseCompleted(it.id, it.amount) }
    }

    suspend fun selectOffer(offerId: Int, onOfferSelected: (String, Double) -> Unit) {
        // offerId is an index into the fetched list, so 0 picks the first offer; a failed fetch or
        // an index past the end returns without calling back.
        val offer = runCatching { backend.get<List<Offer>>("subscription/offers") }.getOrNull()?.getOrNull(offerId) ?: return
        selected = offer
        onOfferSelected(offer.id, offer.amount)
    }

    suspend fun continuePurchase(selectedOfferId: String?) {
        // A null id returns before billing starts.
        billing.launchBillingFlow(null, selectedOfferId ?: return)
    }

    /** Has the backend verify [purchase] and activate what it bought; [onSuccess] runs once it has. */
    suspend fun handlePurchase(purchase: Purchase, onSuccess: () -> Unit = {}): Result<Subscription> {
        val result = verify(purchase)
        if (result is ResultSuccess) {
            // With no offer selected, the emitted offer is built from the purchase's first product
            // id, with amount 0.0 and currency USD.
            completed.emit(selected ?: Offer(purchase.products.first(), 0.0, "USD"))
            appEventBus.post(result.data)
            onSuccess()
        }
        return result
    }

    suspend fun verify(purchase: Purchase): Result<Subscription> = resultOf {
        backend.post("subscription/purchase", PurchaseReceipt(purchase.products.first(), purchase.purchaseToken))
    }

    /** The user's subscription; an expired one is an error. */
    suspend fun fetchStatus(userId: Long, force: Boolean): Result<Subscription> {
        val result = resultOf { backend.get<Subscription>("subscription") }
        // A loaded but inactive subscription becomes an EXPIRED error with no message; errors from
        // the call pass through unchanged.
        return if (result is ResultSuccess && !result.data.active) ResultError(ErrorType.EXPIRED) else result
    }

    suspend fun restorePurchases(userId: Long): Result<Subscription> = resultOf { backend.post("subscription/restore", Unit) }
}
