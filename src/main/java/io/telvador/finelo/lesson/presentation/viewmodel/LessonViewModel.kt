/*
 * Runs one lesson screen: it loads the lesson content and the user's audio preference in the
 * background, keeps page position, completion and playback flags in the shared UI state, and turns
 * user actions into state updates, navigation effects and analytics events. Every action enters
 * through onAction. Moving between pages stops all sound and then starts narration for the new
 * page, and leaving the last page picks one of three exits. Narration and feedback sounds use two
 * MediaPlayer fields, and both are released when the view model is cleared.
 */
package io.telvador.finelo.lesson.presentation.viewmodel

import brokerage.BrokerageAnalytics
import analytics.LessonAnalytics
import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import io.telvador.finelo.R
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import base.BaseViewModel
import lesson.LessonRepository
import io.telvador.finelo.lesson.presentation.navigation.LessonRoute
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lesson.CheckAnswer
import lesson.ExitLesson
import lesson.LessonAction
import lesson.LessonUiState
import lesson.NavigateBack
import lesson.NavigateToLessonComplete
import lesson.NextPage
import lesson.OpenResults
import lesson.OpenSimulator
import lesson.PlayAudioUrl
import lesson.PreviousPage
import lesson.ReplayPage
import lesson.SelectAnswer
import lesson.ShowAnswerText
import lesson.SubmitAnswerEffect
import lesson.ToggleAudio
import lesson.TogglePlayback
import lesson.UpdateAnswerVisibility
import model.ExplanationPage
import completion.LessonCompleteArgs
import model.LessonPage
import model.PageAudio
import model.QuizPage
import model.ReviewPage
import model.SimulatorPage
import navigation.LessonScreenArgs
import profile.ProfileRepository
import java.text.DecimalFormat

/**
 * Repository and profile reads run on the injected dispatcher, while state updates and effects are
 * issued from viewModelScope.
 */
internal class LessonViewModel(
    savedStateHandle: SavedStateHandle,
    private val dispatcher: CoroutineDispatcher,
    private val context: Context,
    private val lessonRepository: LessonRepository,
    private val profileRepository: ProfileRepository,
    private val numberFormatter: DecimalFormat,
    private val lessonAnalyticsManager: LessonAnalytics,
    private val brokerageAnalyticsManager: BrokerageAnalytics,
) : BaseViewModel<LessonUiState>(LessonUiState()) {

    /**
     * Decoded once from the typed navigation route: lessonId selects the content, autoPlayAudio
     * seeds isPlaybackAllowed, and fromSimulator stops the simulator from opening again at the
     * end.
     */
    private val lessonArgs: LessonScreenArgs =
        savedStateHandle.toRoute<LessonRoute.LessonScreenRoute>(LessonRoute.LessonScreenRoute.argTypes).args
    /**
     * Narration player; playUrl replaces it and stopAllAudio releases it and sets it back to null.
     */
    private var audioPlayer: MediaPlayer? = null
    /**
     * Short raw feedback sounds play here, apart from narration; playFeedbackSound stops narration
     * but does not release it.
     */
    private var feedbackPlayer: MediaPlayer? = null
    private var playbackJob: Job? = null

    /**
     * The two loads are independent coroutines, so either may finish first; isLoading is cleared
     * by the preference load alone.
     */
    init {
        updateState { it.copy(isLoading = true) }
        viewModelScope.launch {
            val audioEnabled = withContext(dispatcher) { profileRepository.isLessonAudioEnabled() }
            updateState { it.copy(audioEnabled = audioEnabled, isLoading = false) }
        }
        viewModelScope.launch {
            val content = withContext(dispatcher) { lessonRepository.getLessonContent(lessonArgs.lessonId) }
            // When autoPlayAudio is false, playback stays disallowed until the user toggles it, so
            // playPageAudio stays silent until then.
            updateState { it.withContent(content).copy(isPlaybackAllowed = lessonArgs.autoPlayAudio) }
        }
    }

    /**
     * Titles and the last-lesson flag come from the current state, so this needs the content to
     * have loaded.
     */
    private fun openLessonComplete(lessonId: String) {
        val lessonTitle = state.value.lessonTitle
        val isLastLesson = state.value.isLastLesson
        val courseTitle = state.value.courseTitle
        emit(NavigateToLessonComplete(LessonCompleteArgs(lessonId, courseTitle, lessonTitle, isLastLesson)))
    }

    /**
     * Releasing both players here keeps native MediaPlayer resources from outliving the screen.
     */
    override fun onCleared(): Unit = stopAllAudio()

    fun onAction(action: LessonAction) {
        when (action) {
            // The guard keeps the index at 0 or above; from page 2 it goes to 1. The index is
            // updated before the audio call because playPageAudio reads the page type through
            // currentPage().
            PreviousPage -> if (state.value.pageIndex != 0) {
                val previousIndex = state.value.pageIndex - 1
                val previousPage = state.value.pages[previousIndex]
                updateState { it.copy(pageIndex = previousIndex) }
                stopAllAudio()
                playPageAudio(previousPage.audio)
            }
            NextPage -> goToNextPage()
            ExitLesson -> emit(NavigateBack)
            ReplayPage -> {
                updateState { it.copy(isAudioPlaying = true) }
                playPageAudio(currentPage().audio)
            }
            is ToggleAudio -> {
                val isPlaying = action.isPlaying
                // canPlaySound is true only when audio is enabled and playback is allowed; it is
                // handed to the screen with the effect instead of being checked here.
                val canPlaySound = state.value.audioEnabled && state.value.isPlaybackAllowed
                emit(SubmitAnswerEffect(action.answerText, isPlaying, canPlaySound, state.value.isLessonStarted))
                viewModelScope.launch { lessonAnalyticsManager.trackAnswer(isPlaying) }
                // Feedback sounds play only once the lesson has started, and all sound is stopped
                // first so feedback never overlaps narration.
                if (state.value.isLessonStarted) {
                    stopAllAudio()
                    // raw sound resources for the answer feedback
                    when (val page = currentPage()) {
                        is QuizPage -> playFeedbackSound(if (!isPlaying) R.raw.answer_select else R.raw.answer_deselect) {
                            playUrl(if (isPlaying) page.audio?.correctUrl else page.audio?.wrongUrl, true) {
                                updateState { it.copy(isAudioPlaying = false) }
                            }
                        }
                        is ReviewPage -> if (isPlaying) {
                            playFeedbackSound(R.raw.answer_deselect) {
                                updateState { it.copy(isAudioPlaying = false) }
                            }
                        } else {
                            val feedbackRes = if (page.isCorrect) R.raw.answer_correct else R.raw.answer_wrong
                            playFeedbackSound(feedbackRes) {
                                updateState { it.copy(isAudioPlaying = false) }
                            }
                        }
                        else -> updateState { it.copy(isAudioPlaying = false) }
                    }
                }
            }
            is UpdateAnswerVisibility -> {
                // Every explanation page gets the same visibility, not just the current one; other
                // page types pass through unchanged. showAnswer also decides which URL
                // playPageAudio uses on those pages.
                val pages = state.value.pages.map { page ->
                    (page as? ExplanationPage)?.copy(showAnswer = action.isVisible) ?: page
                }
                updateState { it.copy(pages = pages) }
            }
            is SelectAnswer -> emit(ShowAnswerText(action.text))
            is CheckAnswer -> action.answer?.let {
                viewModelScope.launch { lessonAnalyticsManager.trackAnswerChecked() }
            }
            is PlayAudioUrl -> {
                // The URL is played directly through playUrl, without the audio-enabled,
                // playback-allowed and lesson-started checks in playPageAudio.
                val url = action.url
                viewModelScope.launch {
                    playUrl(url, true) { updateState { it.copy(isAudioPlaying = false) } }
                }
            }
            TogglePlayback -> {
                val player = audioPlayer
                // The requested state is the opposite of the current one: no player or a paused
                // player means play. For example, a player that is playing gives false, so it is
                // paused. The choice is also saved as the audio preference.
                val isPlaying = player == null || !player.isPlaying
                viewModelScope.launch { profileRepository.setLessonAudioEnabled(isPlaying) }
                // isPlaybackAllowed must be set before playPageAudio runs, because playPageAudio
                // returns early while it is false.
                if (isPlaying && !state.value.isPlaybackAllowed) {
                    updateState { it.copy(isPlaybackAllowed = true, isAudioPlaying = true) }
                    playPageAudio(currentPage().audio)
                } else when {
                    // With no player loaded yet, the current page's narration is started from the
                    // beginning.
                    player == null -> {
                        updateState { it.copy(isAudioPlaying = true) }
                        playPageAudio(currentPage().audio)
                    }
                    else -> {
                        if (isPlaying) {
                            audioPlayer?.start()
                        } else {
                            audioPlayer?.pause()
                        }
                        updateState { it.copy(isAudioPlaying = isPlaying) }
                    }
                }
            }
        }
    }

    /**
     * Needs a non-empty page list and an index in range; an empty list throws.
     */
    private fun currentPage(): LessonPage = state.value.pages[state.value.pageIndex]

    private fun goToNextPage() {
        // On the last page, progress goes to 1 and completion is tracked before an exit is chosen.
        // The simulator opens first when the last page is a SimulatorPage of kind "simulator" and
        // the user did not come from it; results open next if hasResults is set; otherwise the
        // lesson-complete screen opens.
        if (state.value.pageIndex == state.value.pages.lastIndex) {
            updateState { it.copy(progress = 1f) }
            viewModelScope.launch { lessonAnalyticsManager.trackLessonCompleted() }
            updateState { it.copy(isCompleted = true) }
            viewModelScope.launch { brokerageAnalyticsManager.trackLessonCompleted() }
            val lastPage = state.value.pages.lastOrNull()
            if (lastPage is SimulatorPage
                && lastPage.kind == "simulator"
                && !lessonArgs.fromSimulator
            ) {
                updateState { it.copy(isLoading = false) }
                emit(OpenSimulator)
            } else if (state.value.hasResults) {
                updateState { it.copy(isLoading = false) }
                emit(OpenResults)
            } else {
                viewModelScope.launch { openLessonComplete(state.value.lessonId) }
            }
            return
        }

        // Otherwise the index moves up by one, for example from 3 to 4 with five pages; opening a
        // review page is tracked.
        val nextIndex = state.value.pageIndex + 1
        val nextPage = state.value.pages[nextIndex]
        if (nextPage is ReviewPage) viewModelScope.launch { lessonAnalyticsManager.trackReviewOpened() }
        updateState { it.copy(pageIndex = nextIndex) }
        stopAllAudio()
        playPageAudio(nextPage.audio)
    }

    /**
     * No sound plays if the page has no audio or if any of the three flags is off. Ordinal 5 picks
     * correctUrl or wrongUrl by showAnswer; the other ordinals play audio.url.
     */
    private fun playPageAudio(audio: PageAudio?) {
        if (audio == null) return
        if (!state.value.audioEnabled || !state.value.isPlaybackAllowed || !state.value.isLessonStarted) return
        val page = currentPage()
        // branches follow the declaration order of the page types
        when (page.type.ordinal) {
            0, 1, 2 -> playUrl(audio.url, true) {
                updateState { it.copy(isAudioPlaying = false) }
            }
            4 -> playUrl(audio.url, true) {
                updateState { it.copy(isAudioPlaying = false) }
            }
            3 -> playUrl(audio.url, true) {
                updateState { it.copy(isAudioPlaying = false) }
            }
            5 -> {
                val explanationPage = page as ExplanationPage
                playUrl(if (explanationPage.showAnswer) audio.correctUrl else audio.wrongUrl, true) {
                    updateState { it.copy(isAudioPlaying = false) }
                }
            }
        }
    }

    /**
     * prepareAsync makes this return before playback starts. With delayStart true the player
     * starts once prepared; every caller passes true. onComplete runs only when the track
     * finishes.
     */
    private fun playUrl(url: String?, delayStart: Boolean, onComplete: () -> Unit) {
        if (url == null) return
        // A player left from earlier narration is released before the new one replaces it.
        audioPlayer?.release()
        audioPlayer = createPlayer(0).apply {
            setDataSource(url)
            setOnPreparedListener { if (delayStart) start() }
            setOnCompletionListener { onComplete() }
            prepareAsync()
        }
    }

    private fun playFeedbackSound(resId: Int, onComplete: () -> Unit) {
        // When the check fails, onComplete never runs, so the narration chained after a quiz
        // feedback sound is skipped as well.
        if (state.value.audioEnabled && state.value.isPlaybackAllowed) {
            audioPlayer?.takeIf { it.isPlaying }?.stop()
            feedbackPlayer?.release()
            feedbackPlayer = null
            feedbackPlayer = createPlayer(resId).apply {
                // For a non-zero resId the player comes from MediaPlayer.create, which prepares it
                // synchronously, so it starts at once.
                setOnCompletionListener { onComplete() }
                start()
            }
        }
    }

    /**
     * Clearing both references after release lets later calls use the null-safe paths, and
     * isAudioPlaying is reset to match.
     */
    private fun stopAllAudio() {
        playbackJob?.cancel()
        playbackJob = null
        updateState { it.copy(isAudioPlaying = false) }
        audioPlayer?.release()
        audioPlayer = null
        feedbackPlayer?.release()
        feedbackPlayer = null
    }

    // a resource id of 0 gives an empty player that gets its data source later
    private fun createPlayer(resId: Int): MediaPlayer {
        val uri = Uri.parse("android.resource://${context.packageName}/$resId")
        return (if (resId == 0) MediaPlayer() else MediaPlayer.create(context, uri)).apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build()
            )
        }
    }
}
