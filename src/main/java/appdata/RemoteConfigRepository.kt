package appdata

import io.telvador.finelo.app.BackendClient

/** The remote configuration the backend hands out: feature flags by name. */
class RemoteConfigRepository(private val backend: BackendClient) {
    /**
     * Nothing is cached, so each call asks the backend again.
     */
    suspend fun fetchFlags(): Map<String, Boolean> = backend.get("config/flags")
}
