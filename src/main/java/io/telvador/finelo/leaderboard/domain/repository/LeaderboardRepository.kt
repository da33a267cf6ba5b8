/*
 * Fetches leaderboards from the backend. observeLeaderboard emits one fetch, then another after
 * each refresh() made while it is being collected. Refresh signals travel through a shared flow
 * without replay, so a refresh with no collector is lost.
 */
package io.telvador.finelo.leaderboard.domain.repository

import io.telvador.finelo.app.BackendClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.Serializable

@Serializable
data class LeaderboardEntry(val rank: Int, val username: String, val points: Int)

@Serializable
data class Leaderboard(val id: String, val entries: List<LeaderboardEntry>, val userRank: Int?)

/** Rankings by points, from the backend. */
class LeaderboardRepository(private val backend: BackendClient) {
    suspend fun getLeaderboard(id: String): Leaderboard = backend.get("leaderboard?id=$id")

    /** The leaderboard of [id], now and after each [refresh]. */
    fun observeLeaderboard(id: String): Flow<Leaderboard> = flow {
        emit(getLeaderboard(id))
        // This collect never completes, so the flow lives until its collector is cancelled.
        refreshes.collect { emit(getLeaderboard(id)) }
    }

    /**
     * The one buffered slot lets tryEmit succeed while the collector is busy fetching. A second
     * refresh during that fetch finds the slot full and is dropped.
     */
    private val refreshes = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    fun refresh() {
        refreshes.tryEmit(Unit)
    }
}
