/*
 * Reads and writes the app's settings in one private SharedPreferences file. Every write goes
 * through setPreference, which picks the typed put from the value's runtime type. Every read goes
 * through getPreference, which casts the stored value to the caller's type. Guide tracking spans
 * several methods: setGuideState, markHintShown and setGuideCompleted each write a key that
 * isGuideShown later checks.
 */
package preferences

import appdata.PreferenceKeys
import android.content.Context
import entities.GuideHint
import entities.Hint
import entities.HintScreen
import model.GuideScreen
import model.GuideState

/** The app's own settings, kept in its shared preferences. */
class AppPreferencesRepository(context: Context) {
    private val prefs = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

    /**
     * The cast is not checked at runtime, so the stored type must match T. An Int read as String
     * fails where the caller uses it, not here. A missing key gives defaultValue.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getPreference(key: String, defaultValue: T): T = (prefs.all[key] as T?) ?: defaultValue

    fun getUsername(): String? = getPreference<String?>(KEY_USERNAME, null)
    fun getEmail(): String? = getPreference<String?>(KEY_EMAIL, null)
    fun getAuthToken(): String? = getPreference<String?>(KEY_AUTH_TOKEN, null)

    /**
     * Each setPreference call opens and applies its own edit, so the three values are written as
     * three separate batches.
     */
    fun saveAccount(username: String, email: String, authToken: String) {
        setPreference(KEY_USERNAME, username)
        setPreference(KEY_EMAIL, email)
        setPreference(KEY_AUTH_TOKEN, authToken)
    }

    fun saveUsername(username: String) = setPreference(KEY_USERNAME, username)

    fun saveEmail(email: String) = setPreference(KEY_EMAIL, email)

    /**
     * isGuideShown builds the same key from a screen name and GuideHint.key, so both must render
     * the screen identically.
     */
    fun markHintShown(screen: HintScreen, hint: Hint) = setPreference("hint_${screen}_${hint.key}", true)

    /**
     * Example: PORTFOLIO with Skipped writes "guide_PORTFOLIO" = "Skipped". isGuideShown only
     * checks that the key exists, so Shown and Skipped both count as shown.
     */
    fun setGuideState(screen: GuideScreen, state: GuideState) = setPreference("guide_$screen", state.name)

    /**
     * Whether the guide of the screen or guide type named [name] was shown or skipped: its guide
     * state, its guide hint marked shown, or for search, the guide lesson that search opens finished.
     */
    fun isGuideShown(name: String): Boolean = getPreference<String?>("guide_$name", null) != null ||
        getPreference("hint_${name}_${GuideHint.key}", false) ||
        (name == GuideScreen.SEARCH.name && getPreference(KEY_GUIDE_LESSON_COMPLETED, false))

    fun setGuideCompleted() = setPreference(KEY_GUIDE_LESSON_COMPLETED, true)

    fun setOrderCompleteSeen(seen: Boolean) = setPreference("order_complete_seen", seen)

    fun saveLoginState(isLoggedIn: Boolean) = setPreference(KEY_LOGGED_IN, isLoggedIn)

    /**
     * This key comes from PreferenceKeys rather than the companion, so other code can read it
     * under the same name.
     */
    fun setOnboardingCompleted(completed: Boolean) = setPreference(PreferenceKeys.ONBOARDING_COMPLETED, completed)

    /**
     * Passing null makes setPreference remove the key.
     */
    fun clearOnboardingDraft() = setPreference(KEY_ONBOARDING_DRAFT, null)

    /**
     * The else branch stores toString(), so a String is kept as is. A Double or an enum becomes
     * its text, and getPreference then returns a String for it.
     */
    fun <T> setPreference(key: String, value: T) {
        // apply() updates the in-memory values at once and writes them to disk in the background.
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

    /**
     * These strings are the stored key names; changing one leaves values saved under the old name
     * unread.
     */
    private companion object {
        const val KEY_LOGGED_IN = "is_logged_in"
        const val KEY_USERNAME = "username"
        const val KEY_EMAIL = "email"
        const val KEY_AUTH_TOKEN = "auth_token"
        const val KEY_ONBOARDING_DRAFT = "onboarding_draft"
        const val KEY_GUIDE_LESSON_COMPLETED = "guide_lesson_completed"
    }
}
