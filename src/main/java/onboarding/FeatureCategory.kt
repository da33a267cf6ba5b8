/*
 * The category each onboarding FeatureCard is tagged with.
 */
package onboarding

enum class FeatureCategory { LEARN, SIMULATOR, LEADERBOARD }
