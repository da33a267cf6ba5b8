package pdf

import java.io.File

/** Downloads a payment's PDF report to a file. */
interface PaymentHistoryDownloader {
    /**
     * All options are passed as plain strings.
     */
    suspend fun downloadPdfReport(
        reportId: String,
        fileName: String,
        format: String,
        locale: String,
        currency: String,
        language: String,
    ): File
}
