/*
 * The constant 100 as a BigDecimal, shared across packages.
 */
package numbers

import java.math.BigDecimal

val HUNDRED: BigDecimal = BigDecimal(100)
