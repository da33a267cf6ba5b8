/*
 * Reads the user's course certificates from the backend and turns them into CertificateItem values
 * for the list screen. It also posts claims, renames and saves. getCertificates maps the backend's
 * status string to CertificateStatus through CertificateStatus.of, so list rows get a typed
 * status. The claim post sends the claim args with the name chosen for the certificate.
 */
package certificatedata

import certificatemodel.CertificateItem
import certificatemodel.CertificateStatus
import certificatenav.CertificateDetailsArgs
import certificatenav.ClaimingCertificateArgs
import io.telvador.finelo.app.BackendClient
import kotlinx.serialization.Serializable

/**
 * The backend's wire shape. status stays a plain string until getCertificates maps it.
 */
@Serializable
data class CourseCertificate(val certificateId: String, val courseId: String, val courseName: String, val imageUrl: String, val status: String)

@Serializable
data class CertificateName(val certificateId: String, val name: String)

/** The user's course certificates on the backend, as it holds them now; [force] asks it for a fresh list. */
class CertificateRepository(private val backend: BackendClient) {
    /**
     * force goes into the query as "true" or "false". Each CourseCertificate is copied field by
     * field, and only status is converted.
     */
    suspend fun getCertificates(force: Boolean): List<CertificateItem> =
        backend.get<List<CourseCertificate>>("certificates/courses?force=$force").map {
            // An unknown status string, such as "Claimed" with a capital letter, becomes Locked.
            CertificateItem(it.certificateId, it.courseId, it.courseName, it.imageUrl, CertificateStatus.of(it.status))
        }

    /**
     * Sends a copy of args whose fullName is the given one. If no name is given it sends
     * args.fullName, and an explicit null sends null.
     */
    suspend fun claimCertificate(args: ClaimingCertificateArgs, fullName: String? = args.fullName): Unit =
        backend.post("certificates/course/claim", args.copy(fullName = fullName))

    suspend fun renameCertificate(certificateId: String, name: String): Unit = backend.post("certificates/rename", CertificateName(certificateId, name))

    /**
     * Posts only the certificate id under "id". The other fields of details are not sent.
     */
    suspend fun saveCertificate(details: CertificateDetailsArgs): Unit = backend.post("certificates/save", mapOf("id" to details.certificateId))
}
