package pathway

import io.telvador.finelo.app.BackendClient
import kotlinx.serialization.Serializable

@Serializable
data class PathwaySummary(val id: Long, val title: String, val progress: Int)

/** The learning pathways on the backend. */
class PathwayRepository(private val backend: BackendClient) {
    suspend fun getPathways(): List<PathwaySummary> = backend.get("pathways")
}
