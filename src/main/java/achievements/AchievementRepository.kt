package achievements

import io.telvador.finelo.app.BackendClient
import kotlinx.serialization.Serializable

@Serializable
data class Achievement(val id: String, val title: String, val unlocked: Boolean)

/** The user's achievements, kept by the backend. */
class AchievementRepository(private val backend: BackendClient) {
    suspend fun getAchievements(): List<Achievement> = backend.get("achievements")
}
