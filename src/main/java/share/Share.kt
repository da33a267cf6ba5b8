/*
 * Serializable arguments for claiming and sharing a pathway certificate; extraData must be passed
 * but may be null.
 */
package share

import kotlinx.serialization.Serializable

@Serializable
data class CertificateClaimArgs(val pathwayId: String, val pathwayTitle: String, val extraData: String?)

@Serializable
data class CertificateShareData(
    val isNew: Boolean,
    val lessonId: String,
    val pathwayId: String,
    val pathwayTitle: String,
    val resourceUrl: String,
)
