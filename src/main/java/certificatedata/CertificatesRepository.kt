/*
 * Reads the certificate list and one certificate's details from the backend, and posts a course to
 * save. Each method is a single backend call that returns its value as is.
 */
package certificatedata

import profile.CertificateInfo
import profile.CourseInfo
import io.telvador.finelo.app.BackendClient
import kotlinx.serialization.Serializable

@Serializable
data class Certificate(val id: String, val title: String, val status: String)

/**
 * The details the backend returns for one certificate, including the holder name and a link.
 */
@Serializable
data class CertificateDetails(val id: String, val title: String, val pillar: String, val holder: String, val link: String)

/** The user's course certificates on the backend. */
class CertificatesRepository(private val backend: BackendClient) {
    suspend fun getCertificates(): List<Certificate> = backend.get("certificates")

    /**
     * Both the certificate id and the pillar go into the query. The pillar is taken as given.
     */
    suspend fun getCertificate(certificate: CertificateInfo, pillar: String): CertificateDetails =
        backend.get("certificates/details?id=${certificate.id}&pillar=$pillar")

    /**
     * Posts the whole CourseInfo as the body.
     */
    suspend fun save(course: CourseInfo): Unit = backend.post("certificates/save", course)
}
