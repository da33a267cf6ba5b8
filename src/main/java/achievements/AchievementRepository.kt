package achievements

import io.telvador.finelo.app.BackendClient
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.Serializable
import result.Result
import result.resultOf

@Serializable
data class Achievement(val id: String, val title: String, val unlocked: Boolean) {
    /** The text shared for this achievement. */
    val shareData: String get() = "I unlocked the achievement \"$title\""
}

/** The user's achievements, kept by the backend. */
class AchievementRepository(private val backend: BackendClient) {
    /** Where the achievements' calls run. */
    val dispatcher: CoroutineDispatcher = Dispatchers.IO

    suspend fun getAchievements(): List<Achievement> = backend.get("achievements")

    suspend fun loadAchievements(): Result<List<Achievement>> = fetchAchievements()

    suspend fun refresh() {
        runCatching { getAchievements() }
    }

    suspend fun fetchAchievements(): Result<List<Achievement>> = resultOf { getAchievements() }
}
