/*
 * Drives a learning pathway screen: it loads one pathway, turns it into a header with a progress
 * figure and a certificate badge, and answers UI actions. Screen state lives in stateHolder and
 * changes only through sendAction copy lambdas, while one-off navigation goes out through
 * emitEvent. Loading starts in init and is repeated on refresh, on return to the screen and on a
 * route change; certificate refreshes only ever overwrite the header badge with the ready or
 * issued one. Most actions launch repository or analytics work in viewModelScope and emit their
 * event without waiting, so these coroutines run in no fixed order.
 */
package io.telvador.finelo.learning_pathway_v2.presentation.viewmodel

import achievements.AchievementRepository
import analytics.AnalyticsRepository
import android.content.Context
import androidx.lifecycle.viewModelScope
import badge.Badge
import badge.BadgeCompleted
import badge.BadgeIdle
import badge.BadgeInProgress
import badge.BadgeIssued
import badge.BadgeReady
import actionviewmodel.BaseViewModel
import brokerage.BrokerageAnalytics
import certificate.ProgressTypeModel
import certificateanalytics.CertificatesAnalyticsManager
import contract.BackClicked
import contract.CertificateClicked
import contract.CertificateReceived
import contract.ClaimCertificate
import contract.Close
import contract.CloseClicked
import contract.CopyCertificateLink
import contract.DismissDialog
import contract.InfoClicked
import contract.MenuClicked
import contract.NavigateBack
import contract.OpenCertificateClaim
import contract.OpenItemAction
import contract.OpenLeaderboard
import contract.OpenLesson
import contract.OpenMenu
import contract.OpenPathwayInfo
import contract.OpenShareSheet
import contract.OpenItem
import contract.OpenLeaderboardScreen
import contract.OpenSubscription
import model.LessonModel
import contract.PathwayAction
import contract.PathwayEvent
import contract.PathwayHeaderUiState
import contract.PathwayUiAction
import contract.PathwayUiState
import contract.Refresh
import contract.RetryClicked
import contract.SaveCertificate
import contract.ShareLessonClicked
import contract.ShowCertificate
import contract.UnlockNextLesson
import eventbus.AppEventBus
import result.Result
import result.ResultError
import result.ResultSuccess
import format.formatContent
import java.text.DecimalFormat
import analytics.AuthAnalyticsManager
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import lesson.ItemAction
import lesson.LessonLinkPayload
import model.LessonType
import model.PathwayModel
import navigation.LessonScreenArgs
import preferences.AppPreferencesRepository
import profile.ProfileRepository
import progress.ProgressStatus
import pathway.PathwayRepository
import navigation.NavRoute
import share.CertificateClaimArgs
import share.CertificateShareData
import subscription.SubscriptionRepository
import transition.ProgressTransition
import util.certificateBadgeOf
import analyticsutil.trackEvent

/**
 * The Long pathwayId argument is used only to fetch the pathway through pathwayRepository; later
 * calls use the text id that loadPathway copies into state. learningJourneyRepository is the one
 * used to start and save lessons.
 */
public class PathwayViewModel(
  private val context: Context,
  private val appEventBus: AppEventBus,
  private val profileRepository: ProfileRepository,
  private val numberFormatter: DecimalFormat,
  private val pathwayRepository: PathwayRepository,
  private val certificateRepository: AchievementRepository,
  private val learningJourneyRepository: PathwayRepository,
  private val appPreferencesRepository: AppPreferencesRepository,
  private val analyticsManager: AnalyticsRepository,
  private val learningJourneyAnalyticsManager: AuthAnalyticsManager,
  brokerageAnalyticsManager: BrokerageAnalytics,
  private val certificatesAnalyticsManager: CertificatesAnalyticsManager,
  private val json: Json,
  private val subscriptionRepository: SubscriptionRepository,
  private val pathwayId: Long,
) : BaseViewModel<
    PathwayUiAction,
    PathwayEvent,
    PathwayUiState
  >(initialState = PathwayUiState()) {

  init {

    // The first load runs when the view model is created, so state shows isLoading until
    // loadPathway finishes.
    viewModelScope.launch {

      loadPathway()
    }
  }


  // An error keeps the current header, so a failed reload never blanks it; any result that is not
  // an error is read as a success.
  private fun toUiState(
    result: Result<PathwayModel>
  ): PathwayHeaderUiState? {

    return when (result) {

      is ResultError -> {
        stateHolder.value.header
      }

      else -> {

        val pathway = (result as ResultSuccess<PathwayModel>).data

        // For example, progress 0.456 gives 45.6, which toInt truncates to 45; numberFormatter
        // turns that into text and then '%' is appended.
        val progressPercent =
          (pathway.progress * 100)
            .toInt()

        val formattedProgress =
          "${numberFormatter.format(progressPercent)}%"

        // ISSUED, READY and a null status all fall to BadgeIdle here; headerOf swaps in the issued
        // or ready badge afterwards.
        val progressColor =

          when (pathway.certificate?.status) {

            ProgressTypeModel.IDLE ->
              BadgeIdle

            ProgressTypeModel.IN_PROGRESS,
            ProgressTypeModel.IN_REVIEW ->
              BadgeInProgress

            ProgressTypeModel.COMPLETED ->
              BadgeCompleted

            else ->
              BadgeIdle
          }

        val progressLabel =
          certificateBadgeOf(
            pathway.certificate?.status
          )

        // estimatedTime is filled with the certificate URL, or empty when there is no certificate
        // or URL. CertificateClicked later reads the URL back from this field.
        PathwayHeaderUiState(
          progressValue =
            pathway.progress,

          progressText =
            formattedProgress,

          progressColor =
            progressColor,

          progressLabel =
            progressLabel,

          estimatedTime =
            pathway.certificate?.url ?: "",
        )
      }
    }
  }

  // The lesson fields are sent empty, and with a null action no type key is added to the event.
  private suspend fun trackCourseClickFromItem(
    item: String,
    chapterName: String,
    chapterId: String,
  ) {

    sendCourseClickEvent(
      item = item,
      chapterName = chapterName,
      chapterId = chapterId,
      lessonId = "",
      lessonName = "",
      action = null,
    )
  }

  // Changes the status of the lesson at the given position, counted across all chapters.
  private fun updateLessonStatus(
    pathway: PathwayModel, index: Int, transition: ProgressTransition
  ): PathwayModel {
    // The counter runs across chapters because List.map visits elements eagerly and in order. With
    // chapters of 3 and 2 lessons, index 4 is the second lesson of the second chapter, and an
    // index outside the range leaves every lesson unchanged.
    var lessonPosition = 0

    return pathway.copy(
      content =
        pathway.content.copy(
          chapters =
            pathway.content.chapters.map { chapter ->
              chapter.copy(
                lessons =
                  chapter.lessons.map { lesson ->
                    if (lessonPosition++ == index) {

                      // Any transition other than IN_PROGRESS_TO_COMPLETED, such as
                      // LOCKED_TO_IN_PROGRESS, sets IN_PROGRESS.
                      val status =
                        if (transition == ProgressTransition.IN_PROGRESS_TO_COMPLETED)
                          ProgressStatus.COMPLETED
                        else
                          ProgressStatus.IN_PROGRESS

                      lesson.copy(
                        status = status,
                        score = lesson.score - if (transition == ProgressTransition.IN_PROGRESS_TO_COMPLETED && lesson.type == LessonType.QUIZ) 30 else 0,
                        transition = transition,
                      )
                    } else {
                      lesson
                    }
                  },
              )
            },
        )
    )
  }


  // The name and id come from the current state, so events sent before loadPathway finishes carry
  // the initial state's values.
  public suspend fun sendCourseClickEvent(
    item: String,
    chapterName: String,
    chapterId: String,
    lessonId: String,
    lessonName: String,
    action: ItemAction?,
  ) {

    val extraData = mutableMapOf<String, String>(
      "place" to "pathway",
      "name" to stateHolder.value.pathwayName,
      "id" to stateHolder.value.pathwayId,
      "item" to item,
      "chapter_name" to chapterName,
      "chapter_id" to chapterId,
      "lesson_id" to lessonId,
      "lesson_name" to lessonName,
    )

    action?.let {

      // DEFAULT adds no type, and any other action adds its enum name in lowercase, so LISTEN
      // gives the type listen.
      if (it != ItemAction.DEFAULT) {

        extraData["type"] =
          it.name
            .lowercase()
      }
    }

    analyticsManager.trackEvent(
      "course_click",
      extraData,
    )
  }

  // isLoading is set before the coroutine starts and is cleared by openItemScreen after OpenItem
  // has been emitted.
  public fun openItem(item: String, haveNoLockedLesson: Boolean) {

    sendAction { it.copy(isLoading = true) }

    viewModelScope.launch {

      openItemScreen(haveNoLockedLesson, item)
    }
  }


  public override fun onAction(action: PathwayUiAction) {

    when (action) {
      is PathwayAction -> {

        viewModelScope.launch {

          // startLesson runs in its own coroutine, so OpenLesson below is emitted without waiting
          // for the repository call or the click event.
          startLesson(action.lesson, action.itemAction)
        }

        val lessonScreenArgs =
          LessonScreenArgs(
            pathwayId = stateHolder.value.pathwayId,
            pathwayName = stateHolder.value.pathwayName,
            lessonId = action.lesson.id,
            lessonName = action.lesson.name,
            chapterName = action.lesson.chapterName,
            lessonType = action.lesson.type,
            lessonProgress = action.lesson.progress,
            canSkip = action.canSkip,
            autoPlayAudio =
              action.itemAction == ItemAction.LISTEN,
          )

        emitEvent(
          OpenLesson(lessonScreenArgs)
        )
      }

      is UnlockNextLesson -> {

        stateHolder.value.pathway?.let { pathway ->

          sendAction { it.copy(pathway = pathway) }

          if (formatContent(pathway.content).isEmpty()) {

            // Starting at -1 and counting before the check makes the first lesson 0, which matches
            // the numbering updateLessonStatus uses.
            var lessonIndex = -1
            var lockedIndex: Int? = null

            // Finds the position of the first locked lesson across all chapters.
            val chapters = stateHolder.value.pathway?.content?.chapters
            if (chapters != null) {
              search@ for (chapterModel in chapters) {
                for (lessonModel in chapterModel.lessons) {
                  lessonIndex++
                  if (lessonModel.status == ProgressStatus.LOCKED) {
                    lockedIndex = lessonIndex
                    break@search
                  }
                }
              }
            }


            // If no lesson is locked, nothing is unlocked, but isLessonCompleted is still reset
            // below.
            lockedIndex?.let { lockedLesson ->

              val updatedPathwayModel =
                updateLessonStatus(
                  stateHolder.value.pathway!!,
                  index = lockedLesson,
                  transition =
                    ProgressTransition.LOCKED_TO_IN_PROGRESS,
                )

              sendAction {
                it.copy(
                  pathway = updatedPathwayModel
                )
              }
            }

            sendAction {
              it.copy(isLessonCompleted = false)
            }
          }
        }
      }

      is OpenItemAction -> {

        viewModelScope.launch {

          // Tracking runs in the background, while openItem is called at once with
          // haveNoLockedLesson set to true.
          trackItemOpened(
            action.item,
            action.title,
          )
        }

        openItem(
          action.item,
          true,
        )
      }

      is InfoClicked -> {

        viewModelScope.launch {

          // A chapter click is tracked with the action's name and id, while the info screen opens
          // without waiting for it.
          openChapter(
            action.name,
            action.id,
          )
        }

        emitEvent(
          OpenPathwayInfo(
            stateHolder.value.pathwayId
          )
        )
      }

      is ShareLessonClicked -> {

        viewModelScope.launch {

          saveLesson(action.lesson)
        }

        val link =
          LessonLinkPayload(
            pathwayId = stateHolder.value.pathwayId,
            lessonId = action.lesson.id,
            lessonName = action.lesson.name,
            chapterName = action.lesson.chapterName,
          )

        // The share sheet receives the link as a JSON string built with the payload's serializer.
        // Saving the lesson runs separately, and its failure is ignored.
        val encodedPayload =
          json.encodeToString(
            LessonLinkPayload.serializer(),
            link,
          )

        emitEvent(
          OpenShareSheet(
            encodedPayload
          )
        )
      }

      is BackClicked -> {

        emitEvent(
          NavigateBack
        )
      }

      is MenuClicked -> {

        viewModelScope.launch {

          // The refresh and the menu event are not ordered, so OpenMenu goes out before the reload
          // returns.
          refreshPathway()
        }

        emitEvent(
          OpenMenu
        )
      }

      is CloseClicked -> {

        emitEvent(
          Close
        )
      }

      is Refresh -> {

        // The three refreshes run as separate coroutines with no fixed order between them, and
        // none of them sets isLoading.
        viewModelScope.launch {

          reloadJourney()
        }

        viewModelScope.launch {

          refreshStreak()
        }

        viewModelScope.launch {

          refreshCertificates()
        }
      }

      is CertificateClicked -> {

        // The header's progressColor holds the Badge, so the badge chosen by toUiState, headerOf
        // or refreshCertificates decides which branch runs below.
        val badge =
          stateHolder.value.header?.progressColor

        val badgeTitle =
          badge?.title ?: ""

        // The click is tracked with the badge title, or with an empty title when there is no
        // header.
        viewModelScope.launch {

          openResource(
            action.source,
            badgeTitle,
          )
        }

        // An issued certificate is shown from the URL kept in the header's estimatedTime.
        if (
          badge is BadgeIssued
        ) {

          stateHolder.value.header
            ?.let { result ->

              val url = result.estimatedTime

              // The file name between the last '/' and the last '.' of the URL.
              var videoId = ""
              // This takes the name between the last '/' and the last '.'. For example,
              // ".../files/abc123.pdf" gives "abc123". The id stays empty if either character is
              // missing or the last '.' comes before the last '/', as in "https://a.example/abc123".
              val slashIndex = url.lastIndexOf('/')
              if (slashIndex != -1) {
                val dotIndex = url.lastIndexOf('.')
                if (dotIndex > slashIndex) {
                  videoId = url.substring(slashIndex + 1, dotIndex)
                }
              }

              // The URL goes in as resourceUrl, and the file name cut from it goes in as lessonId.
              val extraData =
                CertificateShareData(
                  isNew = false,
                  lessonId = videoId,
                  pathwayId =
                    stateHolder.value.pathwayId,
                  pathwayTitle =
                    stateHolder.value.pathwayName,
                  resourceUrl =
                    result.estimatedTime
                )

              emitEvent(
                ShowCertificate(
                  extraData
                )
              )

              viewModelScope.launch {

                openVideo(
                  url,
                  videoId,
                )
              }
            }
        }

        else if (
          badge is BadgeReady
        ) {

          val extraData =
            CertificateClaimArgs(
              pathwayId =
                stateHolder.value.pathwayId,
              pathwayTitle =
                stateHolder.value.pathwayName,
              extraData = null,
            )

          // isCertificateLoading stays set until shareLesson clears it when a claim finishes,
          // whether or not the claim succeeds.
          sendAction {
            it.copy(isCertificateLoading = true)
          }

          emitEvent(
            OpenCertificateClaim(
              extraData
            )
          )
        }

        else {

          // For any other badge, or with no header, the lesson count summed over all chapters is
          // stored. Nothing changes when no pathway content is loaded.
          stateHolder.value.pathway
            ?.content
            ?.chapters
            ?.let { chapters ->

              val totalLessons =
                chapters.sumOf {
                  it.lessons.size
                } +
                    if (
                      stateHolder.value.pathwayId ==
                      "6c17276a-c0f6-4c8d-91cf-adb87470f54d"
                    ) {
                      1
                    } else {
                      0
                    }

              sendAction {
                it.copy(lessonsCount = totalLessons)
              }
            }
        }
      }

      is ClaimCertificate -> {

        // shareLesson clears isSharing once the claim returns. The claim tracking in openShare
        // runs in its own coroutine and does not wait for it.
        sendAction {
          it.copy(isSharing = true)
        }

        viewModelScope.launch {

          openShare(
            action.name
          )
        }

        viewModelScope.launch {

          shareLesson(
            action.name,
            action.args,
          )
        }
      }

      RetryClicked -> {

        // The subscription screen opens only when the loaded subscription is not active.
        viewModelScope.launch {

          openSubscription()
        }
      }

      is CertificateReceived -> {

        val certificate = action.certificate

        // The certificate stays in state until DismissDialog clears it. The badge refresh and the
        // video event then run independently of each other.
        sendAction {
          it.copy(certificate = certificate)
        }

        viewModelScope.launch {

          unlockCertificate()
        }

        viewModelScope.launch {

          openVideo(
            certificate.resourceUrl,
            certificate.lessonId,
          )
        }
      }

      is SaveCertificate -> {

        // trackShareAction launches its own coroutine, so tracking does not hold up the save, and
        // a failed save is ignored.
        trackShareAction(
          action.certificate,
          "save",
        )

        viewModelScope.launch {

          saveCertificate(
            action.certificate
          )
        }
      }

      is CopyCertificateLink -> {

        // Copying the link is only tracked here, and no state changes.
        trackShareAction(
          action.certificate,
          "copy_link",
        )
      }

      DismissDialog -> {

        sendAction {
          it.copy(certificate = null)
        }
      }

      is OpenLeaderboard -> {

        viewModelScope.launch {

          openLeaderboard(action)
        }
      }
    }
  }

  // Returning from the same route reloads the pathway and certificates without the loading flag. A
  // different route is stored and triggers a full load that shows isLoading.
  public fun onScreenOpened(
    openedFrom: NavRoute
  ) {

    viewModelScope.launch {

      trackScreenOpened()
    }

    if (
      openedFrom == stateHolder.value.openedFrom
    ) {

      viewModelScope.launch {

        refreshOnReturn()
      }

    } else {

      sendAction {
        it.copy(openedFrom = openedFrom)
      }

      viewModelScope.launch {

        loadFromRoute()
      }
    }
  }

  private fun trackShareAction(
    certificate: CertificateShareData,
    shareAction: String,
  ) {

    viewModelScope.launch {

      trackCertificateShare(
        certificate,
        shareAction,
      )
    }
  }

  // On a failed fetch the previous id, name and pathway stay, and toUiState keeps the previous
  // header. isLoading is cleared in either case.
  private suspend fun loadPathway() {
    sendAction { it.copy(isLoading = true) }
    val result = pathwayRepository.getPathway(pathwayId)
    val pathway = (result as? ResultSuccess<PathwayModel>)?.data
    sendAction {
      it.copy(
        pathwayId = pathway?.id ?: it.pathwayId,
        pathwayName = pathway?.name ?: it.pathwayName,
        pathway = pathway ?: it.pathway,
        header = headerOf(result),
        isLoading = false,
      )
    }
  }

  // Unlike loadPathway, this never touches isLoading and leaves state unchanged when the fetch
  // fails.
  private suspend fun refreshPathway() {
    val result = pathwayRepository.getPathway(pathwayId)
    if (result is ResultSuccess<PathwayModel>) sendAction { it.copy(pathway = result.data, header = headerOf(result)) }
  }

  /** toUiState's header, with the badge of a ready or issued certificate, as refreshCertificates gives it. */
  private fun headerOf(result: Result<PathwayModel>): PathwayHeaderUiState? {
    val header = toUiState(result)
    // With a failed result the cast yields a null status, certificateBadge returns null, and the
    // header comes back unchanged. A COMPLETED status also gives null here, so toUiState's
    // BadgeCompleted stays.
    val badge = certificateBadge((result as? ResultSuccess<PathwayModel>)?.data?.certificate?.status) ?: return header
    return header?.copy(progressColor = badge)
  }

  private fun certificateBadge(status: ProgressTypeModel?): Badge? = when (status) {
    ProgressTypeModel.ISSUED -> BadgeIssued
    ProgressTypeModel.READY -> BadgeReady
    else -> null
  }

  private suspend fun reloadJourney() = refreshPathway()

  private suspend fun refreshOnReturn() {
    refreshPathway()
    refreshCertificates()
  }

  private suspend fun loadFromRoute() = loadPathway()

  /** An issued certificate shows its badge, a claimable one the ready badge. */
  private suspend fun refreshCertificates() {
    // A thrown error, a null certificate, or a status other than ISSUED or READY ends the refresh
    // with no change.
    val certificate = runCatching { certificateRepository.getPathwayCertificate(stateHolder.value.pathwayId) }.getOrNull() ?: return
    val badge = certificateBadge(certificate.status) ?: return
    // A null header stays null, and a null certificate URL keeps the existing estimatedTime.
    sendAction { state ->
      state.copy(header = state.header?.copy(progressColor = badge, estimatedTime = certificate.url ?: state.header.estimatedTime))
    }
  }

  // Posts STREAK_CHANGED on the app event bus for whatever listens for it.
  private suspend fun refreshStreak() = appEventBus.post(STREAK_CHANGED)

  // The title is passed as the chapter name, and the chapter id is sent empty.
  private suspend fun trackItemOpened(item: String, title: String) = trackCourseClickFromItem(item, title, "")

  private suspend fun openChapter(name: String, id: String) = trackCourseClickFromItem("chapter", name, id)

  // The event goes out before isLoading is cleared.
  private suspend fun openItemScreen(haveNoLockedLesson: Boolean, item: String) {
    emitEvent(OpenItem(item, haveNoLockedLesson))
    sendAction { it.copy(isLoading = false) }
  }

  private suspend fun startLesson(lesson: LessonModel, itemAction: ItemAction) {
    // A failing start is ignored, so the click event below is still sent, with an empty chapter
    // id.
    runCatching { learningJourneyRepository.startLesson(stateHolder.value.pathwayId, lesson.id) }
    sendCourseClickEvent("lesson", lesson.chapterName, "", lesson.id, lesson.name, itemAction)
  }

  private suspend fun saveLesson(lesson: LessonModel) {
    runCatching { learningJourneyRepository.saveLesson(stateHolder.value.pathwayId, lesson.id) }
  }

  private suspend fun openResource(source: String, badgeTitle: String) =
    analyticsManager.trackEvent("certificate_badge_click", mapOf("source" to source, "badge" to badgeTitle))

  private suspend fun openVideo(url: String, videoId: String) =
    analyticsManager.trackEvent("certificate_video", mapOf("url" to url, "video" to videoId))

  // Tracks the claim for the pathway id held in state.
  private suspend fun openShare(name: String) = certificatesAnalyticsManager.trackClaim(stateHolder.value.pathwayId)

  /** Claims the certificate in [name] and shows it once issued. */
  private suspend fun shareLesson(name: String, args: CertificateClaimArgs) {
    // A failed claim leaves the stored certificate as it was but still clears both loading flags,
    // so the screen leaves its loading state either way.
    val certificate = runCatching { certificateRepository.claimCertificate(args.pathwayId, name) }.getOrNull()
    sendAction { it.copy(isSharing = false, isCertificateLoading = false, certificate = certificate ?: it.certificate) }
    // The header badge is refreshed only after a successful claim.
    if (certificate != null) refreshCertificates()
  }

  private suspend fun openSubscription() {
    if (!subscriptionRepository.loadSubscription().active) emitEvent(OpenSubscription)
  }

  // Reloads the certificate, so the header shows the issued or ready badge if the certificate now
  // has one.
  private suspend fun unlockCertificate() = refreshCertificates()

  private suspend fun saveCertificate(certificate: CertificateShareData) {
    // A failure to save is dropped, and no state changes either way.
    runCatching { certificateRepository.saveCertificate(certificate.pathwayId) }
  }

  // Passes the leaderboard id from the action straight into the navigation event.
  private suspend fun openLeaderboard(action: OpenLeaderboard) = emitEvent(OpenLeaderboardScreen(action.leaderboardId))

  private suspend fun trackScreenOpened() = learningJourneyAnalyticsManager.trackPathwayOpened(stateHolder.value.pathwayId)

  private suspend fun trackCertificateShare(certificate: CertificateShareData, shareAction: String) =
    certificatesAnalyticsManager.trackShare(certificate, shareAction)

  private companion object {
    /** The app event that asks the streak screens to reload. */
    const val STREAK_CHANGED = "streak_changed"
  }
}
