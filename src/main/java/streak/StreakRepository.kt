package streak

import io.telvador.finelo.app.BackendClient
import kotlinx.serialization.Serializable

@Serializable
data class Streak(val days: Int, val extendedToday: Boolean)

/** The user's learning streak, kept by the backend. */
class StreakRepository(private val backend: BackendClient) {
    /** The streak as of [epochSecond]: a day missed before then has broken it. */
    suspend fun getStreak(): Streak? = runCatching { refreshStreak(System.currentTimeMillis() / 1000) }.getOrNull()

    suspend fun refreshStreak(epochSecond: Long): Streak = backend.get("streak?at=$epochSecond")
}
