package appdata

import io.telvador.finelo.app.BackendClient
import preferences.AppPreferencesRepository

/** The user's country as the backend sees it, kept for the student paywall. */
class GeoRepository(
    private val backend: BackendClient,
    private val preferences: AppPreferencesRepository,
) {
    /**
     * Only a successful answer overwrites the stored country; on failure the old value stays.
     */
    suspend fun refreshStudentPaywallGeoFromApi() {
        runCatching { backend.get<Geo>("geo") }.onSuccess { preferences.setPreference(KEY_COUNTRY, it.country) }
    }

    /**
     * Unlike the refresh, a failure here is not caught. The country is stored before it is
     * returned.
     */
    suspend fun loadCountry(): String = backend.get<Geo>("geo").country.also { preferences.setPreference(KEY_COUNTRY, it) }

    /** Whether the courses are offered in the user's country. */
    suspend fun isAvailable(): Boolean = runCatching { backend.get<Geo>("geo").coursesAvailable }.getOrDefault(false)

    private companion object {
        const val KEY_COUNTRY = "geo_country"
    }
}

@kotlinx.serialization.Serializable
data class Geo(val country: String, val studentPaywall: Boolean = false, val coursesAvailable: Boolean = false)
