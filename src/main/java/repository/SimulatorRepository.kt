package repository

import android.content.Context
import android.os.Environment
import capture.CapturedBitmap
import io.telvador.finelo.app.BackendClient
import io.telvador.finelo.core.domain.Result
import io.telvador.finelo.core.domain.resultOf
import io.telvador.finelo.learning_journey.domain.repository.LearningJourneyRepository
import io.telvador.finelo.simulator.domain.model.Asset
import io.telvador.finelo.simulator.domain.model.AssetPrice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import model.PortfolioAsset
import java.io.File

@Serializable
data class PortfolioSnapshot(val cash: Double, val assets: List<PortfolioAsset>)

/** The simulator's assets and the user's portfolio on the backend. */
class SimulatorRepository(private val backend: BackendClient, private val learningJourneyRepository: LearningJourneyRepository) {
    /**
     * Null until the first successful refreshPortfolio; portfolio emits nothing before then.
     */
    private val snapshot = MutableStateFlow<PortfolioSnapshot?>(null)

    /** The latest prices the portfolio's stream brought. */
    val prices = MutableStateFlow<Map<String, AssetPrice>>(emptyMap())

    /** The latest snapshot, each held asset valued at its latest streamed price. */
    val portfolio: Flow<PortfolioSnapshot> = combine(snapshot.filterNotNull(), prices) { current, latest ->
        current.copy(assets = current.assets.map { asset -> latest[asset.symbol]?.let { asset.copy(total = asset.count * it.price) } ?: asset })
    }

    suspend fun getAsset(symbol: String): Result<Asset> = resultOf { backend.get("assets/one?symbol=$symbol") }

    /** Fetches the asset again and hands it to the screens that observe it. */
    suspend fun refreshAsset(symbol: String) {
        (getAsset(symbol) as? Result.Success)?.let { learningJourneyRepository.publish(it.data) }
    }

    suspend fun refreshPortfolio() {
        // A failed fetch keeps the previous snapshot.
        runCatching { snapshot.value = backend.get("portfolio") }
    }

    suspend fun clearPrices() {
        prices.value = emptyMap()
    }

    /** Saves a screen capture among the app's pictures. */
    suspend fun saveImage(context: Context, bitmap: CapturedBitmap): File = withContext(Dispatchers.IO) {
        // Falls back to internal storage when getExternalFilesDir returns null.
        val folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir
        // The millisecond time names the file, so two saves in the same millisecond write one
        // file.
        File(folder, "simulator_${System.currentTimeMillis()}.png").apply { writeBytes(bitmap.png) }
    }
}
