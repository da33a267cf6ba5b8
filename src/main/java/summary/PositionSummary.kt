/*
 * Display model of one position: figures as shown text, quantity and profit also as BigDecimal,
 * plus open, above-average and profit flags.
 */
package summary

import io.telvador.finelo.simulator.domain.model.PositionType
import java.math.BigDecimal

data class PositionSummary(
    val title: String,
    val isOpen: Boolean,
    val type: PositionType,
    val quantityText: String,
    val quantity: BigDecimal,
    val averagePrice: String,
    val lastPrice: String,
    val isAboveAverage: Boolean,
    val pnlText: String,
    val pnl: BigDecimal,
    val isProfit: Boolean,
)
