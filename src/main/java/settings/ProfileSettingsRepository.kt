package settings

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ProfileSettingsRepository {
    private val _initialized = MutableStateFlow(false)

    /** True once the app has chosen where it starts. */
    val initialized: StateFlow<Boolean> = _initialized

    suspend fun setInitialized() {
        _initialized.value = true
    }
}
