package settings

import io.telvador.finelo.app.BackendClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable

@Serializable
data class Quest(val id: String, val title: String, val progress: Int, val target: Int, val completed: Boolean = false)

/** The user's settings on the backend, and the quests they are working on. */
class ProfileSettingsRepository(private val backend: BackendClient) {
    private val _initialized = MutableStateFlow(false)

    /** True once the app has chosen where it starts. */
    val initialized: StateFlow<Boolean> = _initialized

    private val _quests = MutableStateFlow<List<Quest>>(emptyList())
    val quests: StateFlow<List<Quest>> = _quests

    suspend fun setInitialized() {
        _initialized.value = true
    }

    suspend fun refreshQuests() {
        runCatching { _quests.value = backend.get("quests") }
    }
}
