package pathway

import io.telvador.finelo.app.BackendClient
import io.telvador.finelo.learning_journey.domain.repository.LearningJourneyRepository
import io.telvador.finelo.simulator.domain.model.Asset
import android.app.Activity
import billing.BillingRepository
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.Serializable
import subscription.PurchaseReceipt
import model.PathwayModel
import result.Result
import result.resultOf
import trading.OrderArgs
import java.math.BigDecimal

/**
 * id is a Long here, while LessonMark carries pathway ids as strings.
 */
@Serializable
data class PathwaySummary(val id: Long, val title: String, val progress: Int)

@Serializable
data class LessonMark(val pathwayId: String, val lessonId: String)

/**
 * side is either "BUY" or "SELL"; total and price are sent as Doubles.
 */
@Serializable
data class OrderRequest(val symbol: String, val side: String, val total: Double, val price: Double)

/** The learning pathways on the backend. */
class PathwayRepository(
    private val backend: BackendClient,
    private val billing: BillingRepository,
    private val learningJourneyRepository: LearningJourneyRepository,
) {
    /** The asset an order is for, as the backend has it now. */
    suspend fun observeAsset(args: OrderArgs): Asset = backend.get("assets/one?symbol=${args.symbol}")

    /** Places the order; the asset with its new position and the balance reach the screens that show them. */
    suspend fun placeOrder(args: OrderArgs, isBuy: Boolean, total: BigDecimal) =
        learningJourneyRepository.publishTrade(backend.post("orders", OrderRequest(args.symbol, if (isBuy) "BUY" else "SELL", total.toDouble(), args.price)))

    suspend fun getPathway(id: Long): Result<PathwayModel> = resultOf { backend.get("pathways/one?id=$id") }

    /**
     * Start and save send the same LessonMark; only the path tells them apart.
     */
    suspend fun startLesson(pathwayId: String, lessonId: String): Unit = backend.post("pathways/lesson/start", LessonMark(pathwayId, lessonId))

    suspend fun saveLesson(pathwayId: String, lessonId: String): Unit = backend.post("pathways/lesson/save", LessonMark(pathwayId, lessonId))

    /** Starts Google Play's purchase of [offerId] from [activity]; the upsell offer is sold through here. */
    fun launchPurchase(activity: Activity, offerId: String) = billing.launchBillingFlow(activity, offerId)

    /** Settles once the backend has checked the latest one-time purchase: whether it was paid. */
    private var oneTimeVerified = CompletableDeferred<Boolean>()

    /** Whether the backend accepts [purchase] as paid. */
    suspend fun verifyPurchase(purchase: Purchase): Boolean {
        // Paid means the backend accepted the receipt without an error. Any failure, including an
        // empty product list, counts as unpaid.
        val paid = runCatching {
            backend.post<Unit, PurchaseReceipt>("subscription/purchase", PurchaseReceipt(purchase.products.first(), purchase.purchaseToken))
        }.isSuccess
        // Only a first product id that ends in ONE_TIME_SUFFIX settles the deferred. complete is
        // ignored once a value is set, so the first result stands until grantOneTimeAccess takes
        // it.
        if (purchase.products.first().endsWith(ONE_TIME_SUFFIX)) oneTimeVerified.complete(paid)
        return paid
    }

    /** Grants the one-time offer's access once its purchase is verified. */
    suspend fun grantOneTimeAccess(userId: Long): Boolean {
        // Suspends until a one-time purchase has been verified.
        val verified = oneTimeVerified.await()
        // A fresh deferred, so the next one-time purchase must be verified again before another
        // grant.
        oneTimeVerified = CompletableDeferred()
        // When unpaid, && skips the backend call and returns false; otherwise the grant call's
        // success decides the result.
        return verified && runCatching { backend.post<Unit, Unit>("subscription/onetime", Unit) }.isSuccess
    }

    suspend fun getPathways(): List<PathwaySummary> = backend.get("pathways")

    private companion object {
        // Matched against the end of the first product id, e.g. "pro_onetime".
        const val ONE_TIME_SUFFIX = "_onetime"
    }
}
