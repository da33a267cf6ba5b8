/*
 * Loads the reports of one subscription once, when created, and stores them in the state. Reports
 * start as null, and runCatching drops any failure, so they stay null if the load throws.
 */
package io.telvador.finelo.profile.presentation.screen.pdf_reports

import androidx.lifecycle.viewModelScope
import base.BaseViewModel
import kotlinx.coroutines.launch
import pdfreports.PDFReportsUiState
import subscription.SubscriptionRepository

internal class PDFReportsViewModel(
    private val subscriptionRepository: SubscriptionRepository,
    private val subscriptionId: Long,
) : BaseViewModel<PDFReportsUiState>(
    initialState = PDFReportsUiState(null)
) {

    init {
        viewModelScope.launch { loadReports() }
    }

    private suspend fun loadReports() {
        runCatching { subscriptionRepository.getReports(subscriptionId) }.onSuccess { reports -> handleAction { it.copy(reports = reports) } }
    }
}
