package preferences

import android.content.Context

/** The app's own settings, kept in its shared preferences. */
class AppPreferencesRepository(context: Context) {
    private val prefs = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

    @Suppress("UNCHECKED_CAST")
    fun <T> getPreference(key: String, defaultValue: T): T = (prefs.all[key] as T?) ?: defaultValue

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
}
