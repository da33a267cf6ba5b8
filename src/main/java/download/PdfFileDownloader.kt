/*
 * Downloads a report's PDF bytes from the backend and writes them to a file in the app cache.
 */
package download

import android.content.Context
import io.telvador.finelo.app.BackendClient
import java.io.File

/** Fetches a report's PDF from the backend into the app's cache folder. */
class PdfFileDownloader(private val context: Context, private val backend: BackendClient) {
    suspend fun downloadPdf(
        reportId: String,
        fileName: String,
        format: String,
        locale: String,
        currency: String,
        language: String,
    ): File {
        // Every parameter goes into the query string as given.
        val bytes = backend.bytes("payments/report?id=$reportId&format=$format&locale=$locale&currency=$currency&language=$language")
        // writeBytes replaces any earlier file of the same name in cacheDir.
        return File(context.cacheDir, fileName).apply { writeBytes(bytes) }
    }
}
