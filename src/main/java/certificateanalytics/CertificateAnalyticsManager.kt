/*
 * Logs certificate sharing and certificate opening as analytics events, each with a small string
 * map of ids and details.
 */
package certificateanalytics

import analytics.AnalyticsRepository
import profile.CertificateInfo
import profile.CourseInfo

class CertificateAnalyticsManager(private val analytics: AnalyticsRepository) {
    /**
     * Logs the course id under "course" and the share method under "method".
     */
    fun trackShare(course: CourseInfo, method: String) =
        analytics.logEvent("certificate_share", mapOf("course" to course.id, "method" to method))

    /**
     * Adds the pillar next to the certificate id, so openings can be split by pillar.
     */
    fun trackCertificateOpened(certificate: CertificateInfo, pillar: String) =
        analytics.logEvent("certificate_opened", mapOf("certificate" to certificate.id, "pillar" to pillar))
}
