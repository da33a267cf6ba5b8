/*
 * Defines the pathway screen's contract: the header view data, the full screen state, the user
 * actions, and the one-off events the screen turns into navigation or sheets. State holds the
 * pathway model and the certificate in one place. The certificate actions go from
 * CertificateClicked through ClaimCertificate or CertificateReceived to the save and copy-link
 * actions. Those actions pair with the ShowCertificate and OpenCertificateClaim events.
 */
package contract

import badge.Badge
import lesson.ItemAction
import model.LessonModel
import model.PathwayModel
import navigation.LessonScreenArgs
import navigation.NavRoute
import share.CertificateClaimArgs
import share.CertificateShareData

/**
 * The prepared texts and colour for the progress header, so the view only displays them.
 */
data class PathwayHeaderUiState(
    val progressValue: Float,
    val progressText: String,
    val progressColor: Badge,
    val progressLabel: String,
    val estimatedTime: String,
)

/**
 * Empty defaults let the screen start before the pathway loads. header and certificate stay null
 * until they are set.
 */
data class PathwayUiState(
    val pathwayId: String = "",
    val pathwayName: String = "",
    val pathway: PathwayModel? = null,
    val header: PathwayHeaderUiState? = null,
    val isLoading: Boolean = false,
    val isLessonCompleted: Boolean = false,
    val lessonsCount: Int = 0,
    val isSharing: Boolean = false,
    val isCertificateLoading: Boolean = false,
    val certificate: CertificateShareData? = null,
    val openedFrom: NavRoute? = null,
)

/**
 * User actions and load results sent into the pathway screen.
 */
sealed interface PathwayUiAction
/**
 * canSkip travels with the lesson action, so the handler knows whether the lesson may be skipped.
 */
data class PathwayAction(val lesson: LessonModel, val itemAction: ItemAction, val canSkip: Boolean) : PathwayUiAction
data object UnlockNextLesson : PathwayUiAction
data class OpenItemAction(val item: String, val title: String) : PathwayUiAction
data class InfoClicked(val name: String, val id: String) : PathwayUiAction
data class ShareLessonClicked(val lesson: LessonModel) : PathwayUiAction
data object BackClicked : PathwayUiAction
data object MenuClicked : PathwayUiAction
data object CloseClicked : PathwayUiAction
data object Refresh : PathwayUiAction
data class CertificateClicked(val source: String) : PathwayUiAction
/**
 * Carries the name to put on the certificate together with the claim args.
 */
data class ClaimCertificate(val name: String, val args: CertificateClaimArgs) : PathwayUiAction
data object RetryClicked : PathwayUiAction
/**
 * A load result rather than a tap: the certificate data has arrived.
 */
data class CertificateReceived(val certificate: CertificateShareData) : PathwayUiAction
data class SaveCertificate(val certificate: CertificateShareData) : PathwayUiAction
data class CopyCertificateLink(val certificate: CertificateShareData) : PathwayUiAction
data object DismissDialog : PathwayUiAction
data class OpenLeaderboard(val leaderboardId: String) : PathwayUiAction

/**
 * One-off events the screen turns into navigation, sheets or dialogs.
 */
sealed interface PathwayEvent
data class OpenLesson(val args: LessonScreenArgs) : PathwayEvent
data class OpenPathwayInfo(val pathwayId: String) : PathwayEvent
/**
 * payload is the text handed to the share sheet.
 */
data class OpenShareSheet(val payload: String) : PathwayEvent
data object NavigateBack : PathwayEvent
data object OpenMenu : PathwayEvent
data object Close : PathwayEvent
data class ShowCertificate(val data: CertificateShareData) : PathwayEvent
data class OpenCertificateClaim(val args: CertificateClaimArgs) : PathwayEvent
/**
 * haveNoLockedLesson tells the item screen whether any lesson is still locked.
 */
data class OpenItem(val item: String, val haveNoLockedLesson: Boolean) : PathwayEvent
/**
 * Opens the subscription screen and carries no data.
 */
data object OpenSubscription : PathwayEvent
data class OpenLeaderboardScreen(val leaderboardId: String) : PathwayEvent
