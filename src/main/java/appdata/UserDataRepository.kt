/*
 * Stores the session's user id, token, expiry and language in a private SharedPreferences file
 * named "user_data" and reads them back. Each getter reads the preferences afresh on every access.
 * userData bundles all four values into one UserData, read on the IO dispatcher each time the flow
 * is collected.
 */
package appdata

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

data class UserData(val userId: String?, val token: String?, val sessionExpiryMillis: Long, val language: String?)

/** The signed-in user's session as stored on the device. */
class UserDataRepository(context: Context) {
    private val prefs = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)

    /** Emits the stored session once it has been read. */
    val userData: Flow<UserData> = flow { emit(UserData(userId, token, sessionExpiryMillis, language)) }.flowOn(Dispatchers.IO)

    val userId: String? get() = prefs.getString(KEY_USER_ID, null)
    val token: String? get() = prefs.getString(KEY_TOKEN, null)
    /**
     * A session that was never saved reads as an expiry of 0L.
     */
    val sessionExpiryMillis: Long get() = prefs.getLong(KEY_EXPIRY, 0L)
    val language: String? get() = prefs.getString(KEY_LANGUAGE, null)

    /**
     * Writes all four values through one editor and applies them asynchronously. A null language
     * removes that key, as putString with null does.
     */
    fun saveSession(userId: String, token: String, sessionExpiryMillis: Long, language: String?) {
        prefs.edit().putString(KEY_USER_ID, userId).putString(KEY_TOKEN, token)
            .putLong(KEY_EXPIRY, sessionExpiryMillis).putString(KEY_LANGUAGE, language).apply()
    }

    /**
     * Clears the whole "user_data" file, not only these four keys.
     */
    fun clearSession() = prefs.edit().clear().apply()

    private companion object {
        const val KEY_USER_ID = "user_id"
        const val KEY_TOKEN = "token"
        const val KEY_EXPIRY = "session_expiry_millis"
        const val KEY_LANGUAGE = "language"
    }
}
