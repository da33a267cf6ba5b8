/*
 * Payment rows already formatted as text, plus the history screen's loading flag.
 */
package paymenthistory

data class PaymentItem(val id: String, val price: String, val date: String, val reportId: String)

data class PaymentHistoryUiState(val isLoading: Boolean = false, val payments: List<PaymentItem> = emptyList())
