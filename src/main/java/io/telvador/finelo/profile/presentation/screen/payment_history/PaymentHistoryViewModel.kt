/*
 * Turns the repository's payment stream into display rows for the payment history screen and
 * passes PDF report downloads straight to the injected downloader. On creation the state is marked
 * as loading and a coroutine in viewModelScope starts collecting payments. Each emission is mapped
 * to PaymentItem rows and replaces the whole list while clearing the loading flag.
 */
package io.telvador.finelo.profile.presentation.screen.payment_history

import androidx.lifecycle.viewModelScope
import base.BaseViewModel
import download.PdfFileDownloader
import java.text.DecimalFormat
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.launch
import paymenthistory.PaymentHistoryUiState
import paymenthistory.PaymentItem
import java.time.Instant
import java.time.ZoneId
import payments.PaymentsRepository
import pdf.PaymentHistoryDownloader

internal class PaymentHistoryViewModel(
    private val paymentsRepository: PaymentsRepository,
    private val priceFormatter: DecimalFormat,
    private val pdfFileDownloader: PdfFileDownloader,
) : BaseViewModel<PaymentHistoryUiState>(
    initialState = PaymentHistoryUiState(),
), PaymentHistoryDownloader {

    /**
     * Medium date with short time; the locale comes from the default at creation.
     */
    private val dateTimeFormatter = DateTimeFormatter.ofLocalizedDateTime(
        FormatStyle.MEDIUM,
        FormatStyle.SHORT,
    )

    init {
        // Set before collecting, so the screen shows loading until the first emission arrives.
        handleAction { it.copy(isLoading = true) }

        viewModelScope.launch { observePayments() }
    }

    override suspend fun downloadPdfReport(
        reportId: String,
        fileName: String,
        format: String,
        locale: String,
        currency: String,
        language: String,
    ) = pdfFileDownloader.downloadPdf(reportId, fileName, format, locale, currency, language)

    private suspend fun observePayments() {
        paymentsRepository.observePayments().collect { payments ->
            val items = payments.map {
                // An Instant has no calendar fields, so it is placed in the device's zone first;
                // the same millis show different clock times in different zones.
                val date = Instant.ofEpochMilli(it.paidAtMillis).atZone(ZoneId.systemDefault())
                // The amount text is the DecimalFormat output, a space, then the currency value as
                // stored.
                PaymentItem(it.id, "${priceFormatter.format(it.amount)} ${it.currency}", dateTimeFormatter.format(date), it.reportId)
            }
            handleAction { it.copy(isLoading = false, payments = items) }
        }
    }
}
