/*
 * Logs the certificate list's analytics: opening, claiming, sharing and share results. Each method
 * passes an event name and a map of ids to AnalyticsRepository.logEvent and returns what that call
 * returns.
 */
package certificateanalytics

import analytics.AnalyticsRepository
import certificateslist.CertificatesAction
import share.CertificateShareData

class CertificatesAnalyticsManager(private val analytics: AnalyticsRepository) {
    /**
     * Logs under "certificate_share", keyed by the pathway id. logCertificateShared uses the
     * separate name "certificate_shared", keyed by the certificate id.
     */
    fun trackShare(certificate: CertificateShareData, action: String) =
        analytics.logEvent("certificate_share", mapOf("pathway" to certificate.pathwayId, "action" to action))

    /**
     * Only the certificate id goes with this event, with no pillar.
     */
    fun logCertificateOpened(certificateId: String) = analytics.logEvent("certificate_opened", mapOf("certificate" to certificateId))

    fun logCertificateClaimed(courseName: String, certificateId: String) =
        analytics.logEvent("certificate_claimed", mapOf("course" to courseName, "certificate" to certificateId))

    fun logCertificateShared(certificateId: String, method: String) =
        analytics.logEvent("certificate_shared", mapOf("certificate" to certificateId, "method" to method))

    /**
     * The shared flag goes into the map as a Boolean. It is the only value in this class that is
     * not a String.
     */
    fun logShareResult(result: CertificatesAction.ShareResultReceived) =
        analytics.logEvent("certificate_share_result", mapOf("certificate" to result.certificateId, "shared" to result.shared))

    /**
     * Keyed by pathway id, unlike logCertificateClaimed, which sends the course name and the
     * certificate id.
     */
    fun trackClaim(pathwayId: String) = analytics.logEvent("certificate_claim", mapOf("pathway" to pathwayId))
}
