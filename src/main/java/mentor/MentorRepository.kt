package mentor

import io.telvador.finelo.app.BackendClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable

@Serializable
data class MentorMessage(val fromMentor: Boolean, val text: String)

@Serializable
data class MentorQuestion(val text: String)

/** The chat with the mentor, kept by the backend. */
class MentorRepository(private val backend: BackendClient) {
    /**
     * Holds the whole chat; each backend reply replaces it rather than appending to it.
     */
    private val _messages = MutableStateFlow<List<MentorMessage>>(emptyList())
    val messages: StateFlow<List<MentorMessage>> = _messages

    /**
     * Replaces the chat with the backend's copy; a failure keeps the current messages and is not
     * reported.
     */
    suspend fun loadChat() {
        runCatching { _messages.value = backend.get("mentor/chat") }
    }

    /** Sends [text] and adds it and the mentor's reply to the chat. */
    suspend fun sendMessage(text: String) {
        // The backend answers with the full chat, question and reply included. On failure the list
        // is left as it was.
        runCatching { _messages.value = backend.post("mentor/messages", MentorQuestion(text)) }
    }
}
