package guide

import io.telvador.finelo.simulator.domain.model.GuideContent
import kotlinx.serialization.Serializable
import model.GuideFilter

/** The guides a user walks through one step at a time. */
@Serializable
data class GuideSelection(val guideId: String, val guides: List<GuideContent>) {
    companion object {
        /**
         * The id is the lowercased filter name, an underscore, then the content id.
         */
        fun from(content: GuideContent, filter: GuideFilter) = GuideSelection("${filter.name.lowercase()}_${content.id}", listOf(content))
    }
}
