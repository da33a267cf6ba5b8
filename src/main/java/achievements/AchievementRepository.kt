/*
 * Fetches achievements and certificates from the backend, and posts certificate claims and saves.
 * getAchievements is the one fetch that the others reuse: loadAchievements and fetchAchievements
 * wrap it with resultOf, and refresh runs it under runCatching. The backend's generic get and post
 * take their response type from each method's declared return type.
 */
package achievements

import io.telvador.finelo.app.BackendClient
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.Serializable
import model.PathwayCertificate
import share.CertificateShareData
import result.Result
import result.resultOf

@Serializable
data class Achievement(val id: String, val title: String, val unlocked: Boolean) {
    /** The text shared for this achievement. */
    val shareData: String get() = "I unlocked the achievement \"$title\""
}

@Serializable
data class CertificateClaim(val pathwayId: String, val name: String)

/** The user's achievements, kept by the backend. */
class AchievementRepository(private val backend: BackendClient) {
    /** Where the achievements' calls run. */
    val dispatcher: CoroutineDispatcher = Dispatchers.IO

    suspend fun getAchievements(): List<Achievement> = backend.get("achievements")

    suspend fun loadAchievements(): Result<List<Achievement>> = fetchAchievements()

    /**
     * The fetched list is not returned, and a failure is caught by runCatching instead of being
     * thrown to the caller.
     */
    suspend fun refresh() {
        runCatching { getAchievements() }
    }

    suspend fun getPathwayCertificate(pathwayId: String): PathwayCertificate = backend.get("certificates/pathway?id=$pathwayId")

    /**
     * Posts the pathway id and the name as a CertificateClaim, and reads the backend's reply as
     * the share data.
     */
    suspend fun claimCertificate(pathwayId: String, name: String): CertificateShareData =
        backend.post("certificates/claim", CertificateClaim(pathwayId, name))

    suspend fun saveCertificate(pathwayId: String): Unit = backend.post("certificates/pathway/save", CertificateClaim(pathwayId, ""))

    /**
     * Behaves the same as loadAchievements: both hand getAchievements to resultOf.
     */
    suspend fun fetchAchievements(): Result<List<Achievement>> = resultOf { getAchievements() }
}
