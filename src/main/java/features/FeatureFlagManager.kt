/*
 * Holds remote feature flags in an observable map that stays empty until initialize loads them.
 */
package features

import appdata.RemoteConfigRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class FeatureFlagManager(private val remoteConfigRepository: RemoteConfigRepository) {
    private val _flags = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val flags: StateFlow<Map<String, Boolean>> = _flags

    suspend fun initialize() {
        // Any exception from the fetch sets the map back to empty, so every flag then reads as
        // absent.
        _flags.value = runCatching { remoteConfigRepository.fetchFlags() }.getOrDefault(emptyMap())
    }
}
