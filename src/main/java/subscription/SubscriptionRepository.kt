package subscription

import io.telvador.finelo.app.BackendClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.Serializable

@Serializable
data class Subscription(val active: Boolean, val plan: String? = null, val expiresAtMillis: Long? = null, val activated: Boolean = false)

/** The user's subscription as the backend records it. */
class SubscriptionRepository(private val backend: BackendClient) {
    private val current = MutableStateFlow<Subscription?>(null)

    suspend fun loadSubscription(): Subscription = backend.get<Subscription>("subscription").also { current.value = it }

    suspend fun refreshSubscription() {
        runCatching { loadSubscription() }
    }

    /** Asks the backend to activate what the user has paid for or been granted. */
    suspend fun refreshActivation() {
        runCatching { current.value = backend.post<Subscription, Unit>("subscription/activation", Unit) }
    }
}
