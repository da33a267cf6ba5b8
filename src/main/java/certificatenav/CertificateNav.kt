/*
 * Serializable navigation args for claiming a certificate and for opening one.
 */
package certificatenav

import kotlinx.serialization.Serializable

/**
 * fullName may be null, for example when no name has been entered yet.
 */
@Serializable
data class ClaimingCertificateArgs(val courseId: String, val courseName: String, val fullName: String?)

@Serializable
data class CertificateDetailsArgs(val isNew: Boolean, val certificateId: String, val courseId: String, val courseName: String, val imageUrl: String)
