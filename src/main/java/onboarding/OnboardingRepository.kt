package onboarding

import io.telvador.finelo.app.BackendClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.Serializable

/**
 * Missing fields decode as step ENTRY and not completed.
 */
@Serializable
data class OnboardingProgress(val step: OnboardingStep = OnboardingStep.ENTRY, val completed: Boolean = false)

/** The user's onboarding as the backend keeps it. */
class OnboardingRepository(private val backend: BackendClient) {
    /**
     * Returns whatever the backend has stored, defaults filled in.
     */
    suspend fun loadState(): OnboardingProgress = backend.get("onboarding")

    /**
     * Sends completed = false along with the step.
     */
    suspend fun saveStep(step: OnboardingStep): OnboardingProgress = backend.post("onboarding/step", OnboardingProgress(step))

    /**
     * Sends step ENTRY with completed = true; the backend's reply is returned.
     */
    suspend fun markCompleted(): OnboardingProgress = backend.post("onboarding/complete", OnboardingProgress(completed = true))

    /** The skills the user has unlocked, as the backend reports them. */
    fun observeSkills(): Flow<List<String>> = flow { emit(backend.get("onboarding/skills")) }
}
