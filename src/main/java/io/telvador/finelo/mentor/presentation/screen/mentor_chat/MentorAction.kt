/*
 * Mentor chat changes expressed as reducers. Each subclass hands a MentorState copy lambda to the
 * base class, and invoke applies that lambda to the first argument.
 */
package io.telvador.finelo.mentor.presentation.screen.mentor_chat

import mentor.MentorMessage
import mentorchat.MentorState

/** The mentor chat's state changes, each applied with reduce. */
sealed class MentorAction(private val change: MentorState.() -> MentorState) : (MentorState, MentorState) -> MentorState {
    override fun invoke(state: MentorState, current: MentorState) = state.change()

    data class UpdateInput(val text: String) : MentorAction({ copy(input = text) })
    /**
     * Always clears the input. isSending becomes true only for non-blank text, so "  " sets it to
     * false.
     */
    data class SubmitInput(val text: String) : MentorAction({ copy(input = "", isSending = text.isNotBlank()) })
    data object RotateTabs : MentorAction({ copy(isRotating = true) })
    data object Sent : MentorAction({ copy(isSending = false) })
    /**
     * A null tabIndex counts as 0, so the first NextTab gives 1. It also ends the rotation that
     * RotateTabs began.
     */
    data object NextTab : MentorAction({ copy(tabIndex = (tabIndex ?: 0) + 1, isRotating = false) })
    data class ShowMessages(val chat: List<MentorMessage>) : MentorAction({ copy(messages = chat) })
}
