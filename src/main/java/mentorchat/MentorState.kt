/*
 * Holds the mentor chat's loading, sending, rotating and error flags, input text, optional tab and
 * messages.
 */
package mentorchat

import mentor.MentorMessage

data class MentorState(
    val isLoading: Boolean,
    val isSending: Boolean,
    val isRotating: Boolean,
    val input: String,
    val tabIndex: Int?,
    val hasError: Boolean,
    val messages: List<MentorMessage>,
)
