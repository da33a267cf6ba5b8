/*
 * State, actions and effects of the profile screen. ProfileState gathers the profile with its
 * achievements, certificates, pathways, lessons and tests. It has a loading flag per section and
 * one error flag. ProfileAction lists what the user can do, and ProfileEffect carries one-off
 * navigation and sharing events out of the screen.
 */
package profile

import avatar.CardSettings
import avatar.CourseCard
import certificatedata.Certificate
import certificatedata.CertificateDetails
import achievements.Achievement
import lesson.LessonSummary
import pathway.PathwaySummary

/**
 * Every field has a default, so ProfileState() is an empty, not-loading state with no profile.
 */
data class ProfileState(
    val profile: Profile? = null,
    val userTag: String = "",
    val achievements: List<Achievement> = emptyList(),
    val selectedAchievement: Achievement? = null,
    val certificates: List<Certificate> = emptyList(),
    val certificate: CertificateDetails? = null,
    val pathways: List<PathwaySummary> = emptyList(),
    val lessons: List<LessonSummary> = emptyList(),
    val tests: List<ProfileTest> = emptyList(),
    val cardSettings: CardSettings? = null,
    val filter: ProfileAction.Filter? = null,
    val isRefreshing: Boolean = false,
    val isTestsLoading: Boolean = false,
    val isPathwaysLoading: Boolean = false,
    val isLessonsLoading: Boolean = false,
    val isCertificateOpening: Boolean = false,
    val isCertificateLoading: Boolean = false,
    val hasError: Boolean = false,
)

sealed interface ProfileAction {
    data object Refresh : ProfileAction
    data class Open(val achievement: Achievement) : ProfileAction
    data class Share(val achievement: Achievement) : ProfileAction
    data class Select(val achievement: Achievement) : ProfileAction
    data object Edit : ProfileAction
    data object Logout : ProfileAction
    data object Back : ProfileAction
    data object Settings : ProfileAction
    data object Help : ProfileAction
    /**
     * Wraps a ProfileItem, whose kind tells a course, certificate, link or note apart.
     */
    data class Item(val item: ProfileItem) : ProfileAction
    /**
     * pillar here is a non-null string, while CertificateInfo.pillar may be null.
     */
    data class Pathway(val certificate: CertificateInfo, val pillar: String) : ProfileAction
    data class Lesson(val id: String, val pillar: String) : ProfileAction
    data class Toggle(val force: Boolean) : ProfileAction
    data class Save(val course: CourseInfo) : ProfileAction
    data class CopyLink(val course: CourseInfo) : ProfileAction
    data object Retry : ProfileAction
    data object Pending : ProfileAction
    data object Done : ProfileAction
    data object Close : ProfileAction
    data class Filter(val kind: String) : ProfileAction
    data class Report(val course: CourseInfo) : ProfileAction
}

/**
 * The effects are declared at top level and used by bare name. Because the interface is sealed,
 * any new effect must be declared in this package and module.
 */
sealed interface ProfileEffect
data object ProfileNavigation : ProfileEffect
data object NavigateBack : ProfileEffect
data object OpenHelp : ProfileEffect
data class ShareEffect(val text: String) : ProfileEffect
data class ShowCard(val card: CourseCard) : ProfileEffect
data class OpenCourse(val course: CourseInfo) : ProfileEffect
data class OpenCertificate(val certificate: CertificateInfo) : ProfileEffect
data class OpenLink(val url: String, val title: String) : ProfileEffect
