/*
 * Runs the mentor chat screen through BaseViewModel's reduce. On creation it loads the chat,
 * mirrors each repository message list into state and records an opened event. Input reaches state
 * first, then sendMessage in a coroutine. rotateTabs consumes a tab-title list built once from
 * string resources.
 */
package io.telvador.finelo.mentor.presentation.screen.mentor_chat

import android.content.Context
import androidx.lifecycle.viewModelScope
import io.telvador.finelo.R as LocalizationR
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mentor.MentorRepository
import mentorchat.MentorState
import analytics.LeaderboardAnalyticsManager
import validation.InputRequestValidator
import io.telvador.finelo.core.presentation.BaseViewModel

class MentorViewModel(
    private val context: Context,
    private val mentorRepository: MentorRepository,
    private val mentorAnalyticsManager: LeaderboardAnalyticsManager,
    private val inputRequestValidator: InputRequestValidator,
) : BaseViewModel<MentorState>(
    MentorState(
        false,
        false,
        false,
        "",
        null,
        false,
        emptyList(),
    )
) {

    init {
        viewModelScope.launch { mentorRepository.loadChat() }
        // Collection lasts for the ViewModel's lifetime; each emitted list replaces the shown
        // messages.
        viewModelScope.launch { mentorRepository.messages.collect { reduce(MentorAction.ShowMessages(it)) } }
        viewModelScope.launch { mentorAnalyticsManager.trackMentorOpened() }
    }

    val tabTitles = arrayListOf(
        context.getString(LocalizationR.string.feature_mentor_tab_global),
        context.getString(LocalizationR.string.feature_mentor_tab_teen),
        context.getString(LocalizationR.string.feature_mentor_tab_burabay),
        "",
        context.getString(LocalizationR.string.feature_mentor_tab_review),
        context.getString(LocalizationR.string.feature_mentor_tab_streaks),
    )

    fun selectTemplate(item: String) {
        reduce(MentorAction.UpdateInput(item))
        // The literal "template" item only fills the input; any other item is also sent.
        if (item != "template") {
            viewModelScope.launch { mentorRepository.sendMessage(item) }
        }
    }

    fun submitInput(isInterested: Boolean) {
        // Captured before the SubmitInput reduction, so the coroutine sends this value even if
        // that reduction changes the input.
        val value = state.value.input
        reduce(MentorAction.SubmitInput(value))
        viewModelScope.launch {
            if (isInterested) mentorRepository.sendMessage(value)
            // Sent is reduced whether or not the message was sent.
            reduce(MentorAction.Sent)
        }
    }

    // Shows the leading tab title, drops it and repeats until only three titles remain.
    suspend fun rotateTabs() {
        // With six titles this loops three times, about 4.5 seconds in all.
        while (tabTitles.size > 3) {
            reduce(MentorAction.RotateTabs)
            tabTitles.removeFirst()
            delay(1500)
            reduce(MentorAction.NextTab)
        }
    }
}
