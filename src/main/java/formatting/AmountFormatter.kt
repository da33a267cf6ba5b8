package formatting

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat

/** A typed amount: its number as plain digits, and as shown in the field. */
data class Amount(val numericValue: String, val formattedValue: String)

class AmountFormatter {
    private val price = DecimalFormat("#,##0.00")
    private val grouping = DecimalFormat("#,##0")

    fun formatPrice(value: Double): String = "$" + price.format(value)

    fun formatDecimal(value: BigDecimal): String = value.setScale(2, RoundingMode.HALF_EVEN).toPlainString()

    /**
     * Goes through the Double's shortest text, so 0.1 stays "0.1" rather than its binary
     * expansion.
     */
    fun formatQuantity(value: Double): String = BigDecimal(value.toString()).stripTrailingZeros().toPlainString()

    /** Keeps the digits and the first decimal point of [text], e.g. "1,000.5" gives 1000.5 shown as "1,000.5". */
    fun parseAmount(text: String): Amount {
        val cleaned = text.filter { it.isDigit() || it == '.' }
        // An empty whole part becomes "0", so ".5" gives "0.5".
        val whole = cleaned.substringBefore('.').ifEmpty { "0" }
        // Digits after any later point join the fraction: "1.2.3" gives "1.23".
        val fraction = if ('.' in cleaned) "." + cleaned.substringAfter('.').filter { it.isDigit() } else ""
        // Only the whole part is grouped; the fraction is appended as typed.
        return Amount(whole + fraction, grouping.format(BigDecimal(whole)) + fraction)
    }
}
