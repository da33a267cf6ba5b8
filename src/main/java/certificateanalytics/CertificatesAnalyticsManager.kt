package certificateanalytics

import analytics.AnalyticsRepository
import share.CertificateShareData

class CertificatesAnalyticsManager(private val analytics: AnalyticsRepository) {
    fun trackShare(certificate: CertificateShareData, action: String) =
        analytics.logEvent("certificate_share", mapOf("pathway" to certificate.pathwayId, "action" to action))

    fun trackClaim(pathwayId: String) = analytics.logEvent("certificate_claim", mapOf("pathway" to pathwayId))
}
