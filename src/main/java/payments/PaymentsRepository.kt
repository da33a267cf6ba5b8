/*
 * Serializable payment records and a repository that fetches them from the backend.
 */
package payments

import io.telvador.finelo.app.BackendClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.Serializable

@Serializable
data class Payment(val id: String, val amount: Double, val currency: String, val paidAtMillis: Long, val reportId: String)

/** The user's payments as the backend records them. */
class PaymentsRepository(private val backend: BackendClient) {
    /**
     * The flow is cold: each collection sends a new request and emits one list. A failed request
     * throws to the collector.
     */
    fun observePayments(): Flow<List<Payment>> = flow { emit(backend.get("payments")) }
}
