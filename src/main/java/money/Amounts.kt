package money

import java.math.BigDecimal

/**
 * INITIAL has scale 0, so a sum keeps the other operand's scale, e.g. 10000 + 12.50 = 10012.50.
 */
object Amounts {
    /** The virtual cash every simulator account starts with. */
    val INITIAL: BigDecimal = BigDecimal(10_000)
}
