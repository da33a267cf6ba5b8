package pathway

import io.telvador.finelo.app.BackendClient
import io.telvador.finelo.simulator.domain.model.Asset
import kotlinx.serialization.Serializable
import model.PathwayModel
import result.Result
import result.resultOf
import trading.OrderArgs
import java.math.BigDecimal

@Serializable
data class PathwaySummary(val id: Long, val title: String, val progress: Int)

@Serializable
data class LessonMark(val pathwayId: String, val lessonId: String)

@Serializable
data class OrderRequest(val symbol: String, val side: String, val total: Double, val price: Double)

/** The learning pathways on the backend. */
class PathwayRepository(private val backend: BackendClient) {
    /** The asset an order is for, as the backend has it now. */
    suspend fun observeAsset(args: OrderArgs): Asset = backend.get("assets/one?symbol=${args.symbol}")

    suspend fun placeOrder(args: OrderArgs, isBuy: Boolean, total: BigDecimal): Unit =
        backend.post("orders", OrderRequest(args.symbol, if (isBuy) "BUY" else "SELL", total.toDouble(), args.price))

    suspend fun getPathway(id: Long): Result<PathwayModel> = resultOf { backend.get("pathways/one?id=$id") }

    suspend fun startLesson(pathwayId: String, lessonId: String): Unit = backend.post("pathways/lesson/start", LessonMark(pathwayId, lessonId))

    suspend fun saveLesson(pathwayId: String, lessonId: String): Unit = backend.post("pathways/lesson/save", LessonMark(pathwayId, lessonId))

    suspend fun getPathways(): List<PathwaySummary> = backend.get("pathways")
}
