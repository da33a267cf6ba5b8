/*
 * Collects small data helpers: the banner-dismissed flag, a portfolio summary formatter, and two
 * suspend function objects that ask LessonRepository about a guide. The guide objects can be
 * stored and passed around, then invoked with a scope. The scope is not used inside them.
 */
package data

import lesson.LessonRepository
import io.telvador.finelo.core.domain.Result
import io.telvador.finelo.simulator.domain.model.Guide
import io.telvador.finelo.simulator.domain.model.GuideRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import model.PortfolioAsset
import repository.PortfolioSnapshot
import java.text.DecimalFormat

/** Whether the user has closed the lead-generation banner. */
class LeadgenBannerRepository {
    /**
     * Starts false, and dismiss sets it true. Nothing here sets it back, so it lasts as long as
     * this instance does.
     */
    private val dismissed = MutableStateFlow(false)
    /**
     * Exposed read-only, so only dismiss can change it.
     */
    val isBannerDismissed: StateFlow<Boolean> = dismissed

    fun dismiss() {
        dismissed.value = true
    }
}

data class PortfolioUi(val total: String, val cash: String, val assets: List<PortfolioAsset>)

class PortfolioSnapshotMapper(private val format: DecimalFormat) {
    /**
     * The total adds the cash to each asset's total before formatting. For example, cash 100 and
     * assets 50 and 25 format 175 as the total and 100 as the cash.
     */
    fun map(snapshot: PortfolioSnapshot) =
        PortfolioUi(format.format(snapshot.cash + snapshot.assets.sumOf { it.total }), format.format(snapshot.cash), snapshot.assets)
}

/** Whether the guide of [request] was already saved as seen. */
class IsGuideSavedCoroutine(private val guides: LessonRepository, private val request: GuideRequest) : suspend (CoroutineScope) -> Result<Boolean> {
    /**
     * Ignores scope and asks whether the guide of request.type was shown.
     */
    override suspend fun invoke(scope: CoroutineScope) = guides.isGuideShown(request.type)
}

class FetchGuideCoroutine(private val guides: LessonRepository, private val request: GuideRequest) : suspend (CoroutineScope) -> Result<Guide> {
    /**
     * Ignores scope and fetches the guide of request.type.
     */
    override suspend fun invoke(scope: CoroutineScope) = guides.getGuide(request.type)
}
