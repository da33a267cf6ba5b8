/*
 * Keeps the latest subscription the backend returned in one state flow, set by loadSubscription
 * and refreshActivation. isSubscribed emits nothing until a subscription is held, then each new
 * value's active flag. The refresh methods swallow failures and keep the last value; the other
 * calls throw to the caller.
 */
package subscription

import io.telvador.finelo.app.BackendClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.serialization.Serializable

@Serializable
data class Subscription(val active: Boolean, val plan: String? = null, val expiresAtMillis: Long? = null, val activated: Boolean = false)

@Serializable
data class Report(val id: String, val title: String, val periodMillis: Long)

/** The user's subscription as the backend records it. */
class SubscriptionRepository(private val backend: BackendClient) {
    private val current = MutableStateFlow<Subscription?>(null)

    val isSubscribed: Flow<Boolean> = current.filterNotNull().map { it.active }

    suspend fun loadSubscription(): Subscription = backend.get<Subscription>("subscription").also { current.value = it }

    suspend fun refreshSubscription() {
        runCatching { loadSubscription() }
    }

    suspend fun getSubscriptions(userId: Long): List<Subscription> = backend.get("subscriptions?userId=$userId")

    suspend fun getReports(subscriptionId: Long): List<Report> = backend.get("subscription/reports?id=$subscriptionId")

    /** Asks the backend to activate what the user has paid for or been granted. */
    suspend fun refreshActivation() {
        // The reply replaces the held subscription, so isSubscribed follows the activation result.
        runCatching { current.value = backend.post<Subscription, Unit>("subscription/activation", Unit) }
    }
}
