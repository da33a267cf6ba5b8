/*
 * Names the two paywall variants that the quiz funnel can log.
 */
package base

enum class PaywallType { FREE_TRIAL_GUIDE, SUBSCRIPTION_OFFERS }
