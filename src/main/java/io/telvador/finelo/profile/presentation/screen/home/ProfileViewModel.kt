/*
 * Holds the state of a profile screen and turns the user's actions into state changes, one-off
 * effects and background work. Data loads run as separate coroutines in viewModelScope, and each
 * one writes its result back with setState. A load that has a loading flag sets that flag to true
 * before it launches. The flag goes back to false in the same state update that stores the data.
 * Analytics calls also run in their own coroutines, so they never hold back the effect or state
 * change that the same action sends.
 */
package io.telvador.finelo.profile.presentation.screen.home

import pathway.PathwayRepository
import preferences.AppPreferencesRepository
import appdata.UserDataRepository
import analytics.AuthAnalyticsManager
import profile.ProfileRepository
import avatar.CardBackground
import avatar.CardColor
import avatar.CardStyle
import actionviewmodel.BaseViewModel
import avatar.CourseCard
import brokerage.BrokerageAnalytics
import features.TestFeatureManager
import profile.NavigateBack
import profile.OpenCertificate
import profile.OpenCourse
import profile.OpenHelp
import profile.OpenLink
import profile.ProfileAction
import profile.ProfileEffect
import profile.ProfileNavigation
import profile.ProfileState
import profile.ShareEffect
import profile.ShowCard
import certificatedata.CertificatesRepository
import certificateanalytics.CertificateAnalyticsManager
import android.content.Context
import androidx.lifecycle.viewModelScope
import lesson.LessonRepository
import achievements.AchievementRepository
import profile.ItemKind
import achievements.Achievement
import profile.CertificateInfo
import profile.CourseInfo
import profile.ProfileItem
import java.text.DecimalFormat
import kotlinx.coroutines.launch

/**
 * Starts from a default ProfileState and gets all its data and tracking through the injected
 * repositories and analytics managers.
 */
class ProfileViewModel(
    private val context: Context,
    private val profileRepository: ProfileRepository,
    private val achievementRepository: AchievementRepository,
    private val userDataRepository: UserDataRepository,
    private val prefsRepository: AppPreferencesRepository,
    private val pathwayRepository: PathwayRepository,
    private val lessonRepository: LessonRepository,
    private val certificatesRepository: CertificatesRepository,
    private val profileAnalyticsManager: AuthAnalyticsManager,
    private val brokerAnalyticsManager: BrokerageAnalytics,
    private val certificateAnalyticsManager: CertificateAnalyticsManager,
    private val numberFormatter: DecimalFormat
) : BaseViewModel<ProfileAction, ProfileEffect, ProfileState>(
    ProfileState()
) {

    init {
        // The profile, achievements and tests loads each run in their own coroutine, so their
        // results can reach the state in any order.
        viewModelScope.launch { loadProfile() }
        // Short tag built from the first 12 characters of the stored user value
        val lang = userDataRepository.language.orEmpty().take(12)
        setState { copy(userTag = lang) }
        viewModelScope.launch { loadAchievements() }
        // The test list loads only while the test feature is on, and isTestsLoading is set before
        // the launch so the flag is already true when the first state is read.
        if (TestFeatureManager.isEnabled) {
            setState { copy(isTestsLoading = true) }
            viewModelScope.launch { loadTests(true) }
        }
    }

    fun reload() {
        // isRefreshing is set before the launch and stays true until refreshContent has finished
        // both of its loads.
        setState { copy(isRefreshing = true) }
        viewModelScope.launch { refreshContent() }
    }

    private suspend fun refreshContent() {
        // The two loads run one after the other in a single coroutine, so isRefreshing turns false
        // only after the achievements have also been stored. Tests are not reloaded here.
        loadProfile()
        loadAchievements()
        setState { copy(isRefreshing = false) }
    }

    override fun onAction(action: ProfileAction) {
        // Each branch either sends an effect, changes the state right away, or launches suspend
        // work; onAction returns without waiting for any of the launched coroutines.
        when (action) {
            ProfileAction.Refresh -> {
                // The refresh only records analytics and sends the ProfileNavigation effect; it
                // reloads no data.
                viewModelScope.launch { onRefreshed() }
                sendEffect(ProfileNavigation)
            }

            is ProfileAction.Open -> viewModelScope.launch { onOpened(action.achievement) }

            is ProfileAction.Share -> sendEffect(ShareEffect(action.achievement.shareData))

            is ProfileAction.Select -> viewModelScope.launch { onSelected(action.achievement) }

            is ProfileAction.Edit -> {
                // Edit starts four independent loads: certificates, profile and achievements
                // through reload, pathways, and lessons. Of these, only the certificates load has
                // no loading flag.
                viewModelScope.launch { loadCertificates() }
                reload()
                setState { copy(isPathwaysLoading = true) }
                viewModelScope.launch { loadPathways() }
                setState { copy(isLessonsLoading = true) }
                viewModelScope.launch { loadLessons() }
            }
            ProfileAction.Logout -> viewModelScope.launch { onLogout() }

            ProfileAction.Back -> sendEffect(NavigateBack)
            ProfileAction.Settings -> {
                viewModelScope.launch { onSettings() }
                // Reads a snapshot of the current state at the moment the action arrives, so a
                // card-settings load that is still running is not reflected.
                val data = store.state.value.cardSettings
                val colorId = data?.color?.id
                // An id with no match falls back to a default. For example, a null cardSettings or
                // an unknown color id gives White, and in the same way an unknown style id gives
                // StyleOne. The background is resolved by CardBackground.from.
                val color = CardColor.entries.find { it.value == colorId } ?: CardColor.White
                val backgroundId = data?.background?.id
                val background = CardBackground.from(backgroundId)
                val styleId = data?.style?.id
                val style = CardStyle.entries.find { it.value == styleId } ?: CardStyle.StyleOne
                sendEffect(ShowCard(CourseCard(color, background, style)))
            }

            ProfileAction.Help -> sendEffect(OpenHelp)
            is ProfileAction.Item -> {
                val item = action.item
                viewModelScope.launch { onItem(item) }
                // Every item is tracked through onItem first, and then its kind picks the effect;
                // any kind other than the three listed gets only that tracking.
                when (item.kind) {
                    is ItemKind.Course -> {
                        sendEffect(
                            OpenCourse(
                                CourseInfo(false, item.slug, item.id, item.title, item.summary)
                            )
                        )
                        // The course-open tracking uses the item's slug and runs after the
                        // OpenCourse effect has been sent.
                        viewModelScope.launch { onCourse(item) }
                    }
                    is ItemKind.Certificate -> {
                        // isCertificateOpening is set to true here, and nothing in this class sets
                        // it back to false.
                        setState { copy(isCertificateOpening = true) }
                        sendEffect(
                            OpenCertificate(
                                CertificateInfo(item.id, item.title, null)
                            )
                        )
                    }
                    is ItemKind.Link -> {
                        sendEffect(OpenLink(item.id, item.title))
                    }
                    else -> {}
                }
            }

            is ProfileAction.Pathway -> {
                val certificate = action.certificate
                val pillar = action.pillar
                // The flag is set before two coroutines start: one only tracks the open, the other
                // fetches the details and clears the flag. Neither waits for the other.
                setState { copy(isCertificateLoading = true) }
                viewModelScope.launch { onPathway(certificate, pillar) }
                viewModelScope.launch { onPathwayLoaded(certificate, pillar) }
            }

            is ProfileAction.Lesson -> {
                val id = action.id
                val pillar = action.pillar
                viewModelScope.launch { onLesson(id, pillar) }
            }

            is ProfileAction.Toggle -> {
                // The force value goes straight on to loadTests. When the test feature is off, the
                // action does nothing.
                val target = action.force
                if (TestFeatureManager.isEnabled) {
                    setState { copy(isTestsLoading = true) }
                    viewModelScope.launch { loadTests(target) }
                }
            }

            is ProfileAction.Save -> {
                val item = action.course
                // Tracking with the method "save" and the repository save run as separate
                // coroutines, so the tracking call does not wait for the save to finish.
                viewModelScope.launch { onShare(item, "save") }
                viewModelScope.launch { onSave(item) }
            }
            is ProfileAction.CopyLink -> {
                val item = action.course
                viewModelScope.launch { onShare(item, "copy_link") }
            }

            ProfileAction.Retry -> {
                // hasError is cleared before the retries start and is not set again anywhere in
                // this class. The retry reloads only achievements and certificates, not the
                // profile.
                setState { copy(hasError = false) }
                viewModelScope.launch { loadAchievements() }
                viewModelScope.launch { loadCertificates() }
            }

            ProfileAction.Pending -> {
                setState { copy(isPathwaysLoading = true) }
                viewModelScope.launch { loadPathways() }
            }
            ProfileAction.Done -> {
                setState { copy(isLessonsLoading = true) }
                viewModelScope.launch { loadLessons() }
            }

            // Close reuses the same refresh path as reload, reloading the profile and achievements
            // under isRefreshing.
            ProfileAction.Close -> reload()

            is ProfileAction.Filter -> viewModelScope.launch { onFilter(action) }
            is ProfileAction.Report -> {
                val title = action.course.title
                val testKey = action.course.testKey
                // The report is tracked, and when the test feature is on, the tests are then
                // reloaded with force set to true.
                viewModelScope.launch { onReport(testKey, title) }
                if (TestFeatureManager.isEnabled) {
                    setState { copy(isTestsLoading = true) }
                    viewModelScope.launch { loadTests(true) }
                }
            }
        }
    }

    private suspend fun onRefreshed() {
        profileAnalyticsManager.trackRefresh()
    }

    private suspend fun onOpened(achievement: Achievement) {
        profileAnalyticsManager.trackAchievementOpened(achievement)
    }

    private suspend fun onSelected(achievement: Achievement) {
        // The last selection replaces any earlier one; it is never cleared here.
        setState { copy(selectedAchievement = achievement) }
    }

    private suspend fun loadCertificates() {
        val certificates = certificatesRepository.getCertificates()
        setState { copy(certificates = certificates) }
    }

    private suspend fun loadPathways() {
        val pathways = pathwayRepository.getPathways()
        // The data and the false flag are written in one copy, so the state never holds new
        // pathways together with a loading flag that is still true.
        setState { copy(pathways = pathways, isPathwaysLoading = false) }
    }

    private suspend fun loadLessons() {
        val lessons = lessonRepository.getLessons()
        setState { copy(lessons = lessons, isLessonsLoading = false) }
    }

    private suspend fun onLogout() {
        profileAnalyticsManager.trackLogout()
    }

    private suspend fun onSettings() {
        profileAnalyticsManager.trackCardSettingsOpened()
    }

    private suspend fun onItem(item: ProfileItem) {
        profileAnalyticsManager.trackItemClicked(item)
    }

    private suspend fun onCourse(item: ProfileItem) {
        brokerAnalyticsManager.trackCourseOpened(item.slug)
    }

    private suspend fun onShare(item: CourseInfo, method: String) {
        certificateAnalyticsManager.trackShare(item, method)
    }

    private suspend fun onSave(item: CourseInfo) {
        certificatesRepository.save(item)
    }

    private suspend fun onFilter(action: ProfileAction.Filter) {
        setState { copy(filter = action) }
    }

    /**
     * Parameters arrive in the order onReport(testKey, title) passes them and go on to the tracker
     * unchanged.
     */
    private suspend fun onReport(testKey: String, title: String) {
        profileAnalyticsManager.trackTestReported(testKey, title)
    }

    private suspend fun onLesson(id: String, pillar: String) {
        brokerAnalyticsManager.trackLessonOpened(id, pillar)
    }

    private suspend fun onPathway(certificate: CertificateInfo, pillar: String) {
        certificateAnalyticsManager.trackCertificateOpened(certificate, pillar)
    }

    private suspend fun onPathwayLoaded(certificate: CertificateInfo, pillar: String) {
        // The details fetched for this certificate and pillar replace whatever certificate the
        // state held before.
        val details = certificatesRepository.getCertificate(certificate, pillar)
        setState { copy(certificate = details, isCertificateLoading = false) }
    }

    private suspend fun loadProfile() {
        val profile = profileRepository.getProfile()
        setState { copy(profile = profile) }
    }

    private suspend fun loadAchievements() {
        val achievements = achievementRepository.getAchievements()
        setState { copy(achievements = achievements) }
    }

    private suspend fun loadTests(force: Boolean) {
        // init and Report always pass true; Toggle passes the value carried by its action.
        val tests = profileRepository.getTests(force)
        setState { copy(tests = tests, isTestsLoading = false) }
    }
}
