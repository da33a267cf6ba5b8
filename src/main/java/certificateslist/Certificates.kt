/*
 * Defines the certificate list screen's state, the user and result actions, and the navigation
 * effects. Claiming flows through ClaimConfirmed, which carries the typed name. CertificateClaimed
 * then carries the details, so the new certificate can be opened.
 */
package certificateslist

import certificatemodel.CertificateItem
import certificatenav.CertificateDetailsArgs
import certificatenav.ClaimingCertificateArgs

/**
 * isNameDialogVisible and isClaiming are separate flags, so the name dialog and the claim progress
 * can be shown independently.
 */
data class CertificatesUiState(
    val isLoading: Boolean = false,
    val certificates: List<CertificateItem> = emptyList(),
    val isNameDialogVisible: Boolean = false,
    val isClaiming: Boolean = false,
)

sealed interface CertificatesAction {
    data object BackClicked : CertificatesAction
    data class CertificateClicked(val certificate: CertificateItem) : CertificatesAction
    /**
     * fullName is the name typed in the dialog. It is kept apart from args.fullName, which may
     * still be null.
     */
    data class ClaimConfirmed(val args: ClaimingCertificateArgs, val fullName: String) : CertificatesAction
    /**
     * Carries the details of the certificate just claimed, ready for OpenCertificate.
     */
    data class CertificateClaimed(val details: CertificateDetailsArgs) : CertificatesAction
    data class NameChanged(val certificateId: String, val name: String) : CertificatesAction
    data class SaveClicked(val details: CertificateDetailsArgs) : CertificatesAction
    data class CopyLinkClicked(val details: CertificateDetailsArgs) : CertificatesAction
    /**
     * The share sheet's outcome. The analytics manager logs it as certificate_share_result.
     */
    data class ShareResultReceived(val certificateId: String, val shared: Boolean) : CertificatesAction
}

sealed interface CertificatesEffect {
    /**
     * reloaded reports to the previous screen whether the list changed.
     */
    data class NavigateBack(val reloaded: Boolean) : CertificatesEffect
    data class OpenCertificate(val details: CertificateDetailsArgs) : CertificatesEffect
    data class OpenClaiming(val args: ClaimingCertificateArgs) : CertificatesEffect
    /**
     * Carries both id and name, so the course screen can open without another lookup.
     */
    data class OpenCourse(val courseId: String, val courseName: String) : CertificatesEffect
}
