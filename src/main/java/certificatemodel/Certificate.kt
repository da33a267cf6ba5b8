/*
 * Turns the backend's status strings into three typed states and defines the row type the
 * certificate list shows.
 */
package certificatemodel

sealed interface CertificateStatus {
    data object Claimed : CertificateStatus
    data object Available : CertificateStatus
    data object Locked : CertificateStatus

    companion object {
        /**
         * Compares exactly and is case-sensitive. Only "claimed" and "available" match, and every
         * other value falls back to Locked.
         */
        fun of(name: String): CertificateStatus = when (name) {
            "claimed" -> Claimed
            "available" -> Available
            else -> Locked
        }
    }
}

data class CertificateItem(
    val certificateId: String,
    val courseId: String,
    val courseName: String,
    val imageUrl: String,
    val status: CertificateStatus,
)
