/*
 * Names the shared-preference keys for first launch, registration email and onboarding completion.
 */
package appdata

object PreferenceKeys {
    const val IS_FIRST_LAUNCH = "is_first_launch"
    const val REGISTRATION_EMAIL = "registration_email"
    const val ONBOARDING_COMPLETED = "onboarding_completed"
}
