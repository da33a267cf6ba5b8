package preferences

import A8.PreferenceKeys
import android.content.Context

/** The app's own settings, kept in its shared preferences. */
class AppPreferencesRepository(context: Context) {
    private val prefs = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

    @Suppress("UNCHECKED_CAST")
    fun <T> getPreference(key: String, defaultValue: T): T = (prefs.all[key] as T?) ?: defaultValue

    fun saveLoginState(isLoggedIn: Boolean) = setPreference(KEY_LOGGED_IN, isLoggedIn)

    fun setOnboardingCompleted(completed: Boolean) = setPreference(PreferenceKeys.ONBOARDING_COMPLETED, completed)

    fun clearOnboardingDraft() = setPreference(KEY_ONBOARDING_DRAFT, null)

    fun <T> setPreference(key: String, value: T) {
        prefs.edit().apply {
            when (value) {
                null -> remove(key)
                is Boolean -> putBoolean(key, value)
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                is Float -> putFloat(key, value)
                else -> putString(key, value.toString())
            }
        }.apply()
    }

    private companion object {
        const val KEY_LOGGED_IN = "is_logged_in"
        const val KEY_ONBOARDING_DRAFT = "onboarding_draft"
    }
}
