/*
 * Wraps the profile endpoints of the backend and holds two observable values: the initialized flag
 * and the quest list. The email and username calls return Result, so backend and IO failures
 * become ResultError values. Both quest loads swallow any failure and leave the last list in
 * place. They write the same flow, so whichever finishes last wins.
 */
package settings

import io.telvador.finelo.app.BackendClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import result.Result
import result.resultOf

@Serializable
data class Quest(val id: String, val title: String, val progress: Int, val target: Int, val completed: Boolean = false)

@Serializable
data class EmailChange(val email: String, val code: String? = null)

@Serializable
data class UsernameChange(val username: String)

/** The user's settings on the backend, and the quests they are working on. */
class ProfileSettingsRepository(private val backend: BackendClient) {
    /**
     * Starts false and only ever becomes true; nothing here resets it.
     */
    private val _initialized = MutableStateFlow(false)

    /** True once the app has chosen where it starts. */
    val initialized: StateFlow<Boolean> = _initialized

    private val _quests = MutableStateFlow<List<Quest>>(emptyList())
    val quests: StateFlow<List<Quest>> = _quests

    suspend fun setInitialized() {
        _initialized.value = true
    }

    suspend fun requestEmailChange(email: String): Result<Unit> = resultOf { backend.post("profile/email/request", EmailChange(email)) }

    /**
     * Posts the same body type as the request, now carrying the code; the request sends the code
     * as null.
     */
    suspend fun confirmEmailChange(email: String, code: String): Result<Unit> =
        resultOf { backend.post("profile/email/confirm", EmailChange(email, code)) }

    suspend fun updateUsername(username: String): Result<Unit> = resultOf { backend.post("profile/username", UsernameChange(username)) }

    /** The quests of one course. */
    suspend fun loadQuestProgress(courseName: String) {
        runCatching { _quests.value = backend.get("quests?course=$courseName") }
    }

    suspend fun refreshQuests() {
        runCatching { _quests.value = backend.get("quests") }
    }
}
