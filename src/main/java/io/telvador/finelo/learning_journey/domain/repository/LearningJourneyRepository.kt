package io.telvador.finelo.learning_journey.domain.repository

import io.telvador.finelo.app.BackendClient
import io.telvador.finelo.simulator.domain.model.Asset
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.Serializable
import profile.ProfileRepository

@Serializable
data class PositionClosing(val positionId: String)

@Serializable
data class PathLesson(val id: String, val title: String, val description: String, val imageUrl: String = "")

@Serializable
data class LearningPath(val id: String, val title: String, val lessons: List<PathLesson>)

/** The user's learning journey on the backend, and the trades it teaches. */
class LearningJourneyRepository(private val backend: BackendClient, private val profileRepository: ProfileRepository) {
    /**
     * Up to eight updates wait for slow collectors before publish suspends.
     */
    private val assetUpdates = MutableSharedFlow<Asset>(extraBufferCapacity = 8)

    suspend fun getLearningPaths(): List<LearningPath> = backend.get("learning-paths")

    suspend fun getLearningPath(id: String): LearningPath = backend.get("learning-paths/one?id=$id")

    /** The asset with the user's positions, now and after each change this repository makes. */
    fun observeAsset(symbol: String): Flow<Asset> = flow {
        emit(backend.get<Asset>("assets/one?symbol=$symbol"))
        // Only this symbol's updates pass; updates published before collection starts are missed,
        // since none are replayed.
        assetUpdates.collect { if (it.symbol == symbol) emit(it) }
    }

    /** Hands [asset], as the backend has it after a change, to the screens that observe it. */
    suspend fun publish(asset: Asset) = assetUpdates.emit(asset)

    /** Publishes [asset] as a trade left it, and reloads the profile whose balance the trade moved. */
    suspend fun publishTrade(asset: Asset) {
        // The asset goes out before the profile reload, so screens see the trade even if the
        // reload fails.
        publish(asset)
        profileRepository.refreshProfile()
    }

    /**
     * The backend answers a close with the asset as it now stands.
     */
    suspend fun closePosition(positionId: String) = publishTrade(backend.post("positions/close", PositionClosing(positionId)))
}
