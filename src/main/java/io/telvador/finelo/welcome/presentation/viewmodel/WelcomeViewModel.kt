/*
 * Reports a welcome-screen click to analytics, tagging it with the headline text from string
 * resources and the action the caller passes.
 */
package io.telvador.finelo.welcome.presentation.viewmodel

import analytics.AnalyticsRepository
import android.content.Context
import base.BaseViewModel
import billing.BillingRepository
import io.telvador.finelo.R
import analyticsutil.trackEvent

class WelcomeViewModel(
    private val context: Context,
    private val analyticsRepository: AnalyticsRepository,
    billingRepository: BillingRepository
) : BaseViewModel<Any>(Any()) {

    /**
     * Suspends while the event is tracked; the headline is looked up through the held context on
     * every call rather than cached.
     */
    suspend fun trackWelcomeClick(action: String) {
        analyticsRepository.trackEvent(
            "funnel_welcome_click",
            mapOf("headline" to context.getString(R.string.funnel_welcome_headline), "action" to action)
        )
    }
}
