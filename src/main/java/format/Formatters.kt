/*
 * Turns money, prices, percentages and quantities into simulator display strings, and wraps a
 * number format for the portfolio screen.
 */
package format

import io.telvador.finelo.simulator.domain.model.AssetType
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat

/** Money, prices, percentages and quantities as the simulator shows them. */
class SimulatorCurrencyFormatter {
    private val money = DecimalFormat("#,##0.00")

    fun formatMoney(amount: BigDecimal, signed: Boolean): String {
        // The digits come from the absolute value and the sign is added separately: -12.5 gives
        // "-$12.50", 12.5 with signed gives "+$12.50", and zero with signed gives "+$0.00".
        val text = "$" + money.format(amount.abs())
        return when {
            amount.signum() < 0 -> "-$text"
            signed -> "+$text"
            else -> text
        }
    }

    fun formatPrice(price: Double): String = "$" + money.format(price)

    fun formatPercent(percent: BigDecimal): String = percent.setScale(2, RoundingMode.HALF_EVEN).toPlainString()

    /**
     * Crypto keeps six decimals and any other or null type keeps two, then trailing zeros go:
     * crypto 0.12345678 gives "0.123457", and 2.50 of another type gives "2.5".
     */
    fun formatQuantity(quantity: BigDecimal, type: AssetType?): String =
        quantity.setScale(if (type == AssetType.CRYPTO) 6 else 2, RoundingMode.HALF_EVEN).stripTrailingZeros().toPlainString()
}

/** The portfolio's number format, handed to the portfolio screen. */
class PortfolioFormatter(val format: DecimalFormat)
