/*
 * Drives a buy or sell form for one asset priced from the route arguments. Two handlers keep the
 * amount and total fields consistent. A quantity is multiplied by the price, and a total is
 * floored to cents and divided by the price. Each handler writes both texts to the state and keeps
 * the total as a BigDecimal. On creation it shows the price, refreshes the profile, observes the
 * asset and records the opening. submit sends the kept total.
 */
package io.telvador.finelo.simulator.presentation.screen.order

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import pathway.PathwayRepository
import profile.ProfileRepository
import analytics.AuthAnalyticsManager
import base.BaseViewModel
import sellvalidation.SellAmountsValidator
import orderui.OrderState
import io.telvador.finelo.simulator.presentation.navigation.SimulatorRoute
import tradevalidation.TradeAmountsValidatorImpl
import kotlinx.coroutines.launch
import formatting.AmountFormatter
import transformation.OrderVisualTransformation
import java.math.BigDecimal
import java.math.RoundingMode

internal class OrderViewModel(
    savedStateHandle: SavedStateHandle,
    private val tradingRepository: PathwayRepository,
    private val profileRepository: ProfileRepository,
    private val formatter: AmountFormatter,
    private val tradeAmountsValidator: TradeAmountsValidatorImpl,
    private val sellAmountsValidator: SellAmountsValidator,
    private val simulatorAnalyticsManager: AuthAnalyticsManager,
    private val visualTransformation: OrderVisualTransformation,
) : BaseViewModel<OrderState>(OrderState()) {

    private var quantity = 0.0
    private var tradeAmount = 0.0

    val args = savedStateHandle.toRoute<SimulatorRoute.OrderRoute>(SimulatorRoute.OrderRoute.typeMap).args
    /**
     * Building from the string form keeps 0.1 as exactly 0.1 rather than the binary expansion that
     * BigDecimal(Double) gives.
     */
    private val priceDecimal = BigDecimal(args.price.toString())
    /**
     * This is the value submit sends. Both handlers set it, and it drops to zero when either field
     * is cleared.
     */
    private var total = BigDecimal.ZERO

    init {
        updateState { it.copy(price = formatter.formatPrice(args.price)) }
        viewModelScope.launch {
            profileRepository.refreshProfile()
        }
        viewModelScope.launch {
            tradingRepository.observeAsset(args)
        }
        viewModelScope.launch {
            simulatorAnalyticsManager.trackOrderOpened()
        }
    }

    fun onAmountChanged(value: String) {
        // Clearing the field clears both the amount and the total, and the kept total with them.
        if (value.isBlank()) {
            total = BigDecimal.ZERO
            updateState { it.copy(amount = "", total = "") }
            return
        }

        // Input not starting with a digit, such as ".5" or "-1", is ignored and leaves both fields
        // and the kept values unchanged.
        if (!value[0].isDigit()) return

        val newTradeAmount = formatter.parseAmount(value)
        val amountValue = newTradeAmount.numericValue.toDouble()
        quantity = amountValue

        // Example: quantity 0.1 and price 40000.0 multiply to exactly 4000.00.
        val quantityDecimal = BigDecimal(quantity.toString())
        total = quantityDecimal.multiply(priceDecimal)

        // Only the displayed text goes through the format, parse and format round trip, while
        // total keeps the exact product.
        val totalAmount = formatter.formatPrice(
            formatter.parseAmount(formatter.formatDecimal(total)).numericValue.toDouble()
        )

        updateState {
            it.copy(
                amount = newTradeAmount.formattedValue,
                total = totalAmount,
            )
        }
    }

    fun onTotalChanged(value: String) {
        if (value.isBlank()) {
            total = BigDecimal.ZERO
            updateState { it.copy(amount = "", total = "") }
            return
        }

        if (!value[0].isDigit()) return

        val newTotalAmount = formatter.parseAmount(value)

        total = BigDecimal(newTotalAmount.numericValue)
        // Example: 100.019 floors to 100.01 for the division, while total itself keeps the
        // unfloored value that submit sends.
        val newTotal = total.setScale(2, RoundingMode.FLOOR)

        // The quotient has 8 decimal places, with HALF_EVEN, so a total far below the price still
        // buys a part. Example: 100.00 / 40000 gives 0.0025.
        val dividedQuantity = newTotal.divide(priceDecimal, 8, RoundingMode.HALF_EVEN)
        val dividedAmount = dividedQuantity.toDouble()
        quantity = dividedAmount

        // The quantity goes through formatQuantity and back through parseAmount, so the amount
        // field shows the formatter's text and not the raw double.
        val newTradeAmount = formatter.parseAmount(formatter.formatQuantity(dividedAmount))

        updateState {
            it.copy(
                total = newTotalAmount.formattedValue,
                amount = newTradeAmount.formattedValue,
            )
        }
    }

    /**
     * The buy or sell direction comes only from the argument; the same total is sent for both. An
     * order the backend refuses, such as one of no total or above the balance, places nothing.
     */
    fun submit(isBuy: Boolean) {
        // runCatching swallows any exception from placeOrder, so a failed order leaves the state
        // as it was.
        viewModelScope.launch {
            runCatching { tradingRepository.placeOrder(args, isBuy, total) }
        }
    }
}
