package auth

import com.amazonaws.AmazonServiceException
import io.telvador.finelo.app.BackendClient
import io.telvador.finelo.app.BackendException
import kotlinx.serialization.Serializable
import result.Result
import result.resultOf

@Serializable
data class Registration(val email: String, val username: String, val password: String)

@Serializable
data class Registered(val unlockAt: String, val token: String)

@Serializable
data class TrialRequest(val unlockAt: Long, val autoRenew: Boolean)

/**
 * Creates accounts and schedules their trial. The sign-up service reports its own failures (a
 * 5xx answer) as an [AmazonServiceException]; refusals come back as errors.
 */
class RegistrationRepository(private val backend: BackendClient) {
    /** The account's trial unlock time, in epoch milliseconds. */
    suspend fun register(email: String, username: String, password: String): Result<String> = resultOf {
        val registered = signUp { backend.post<Registered, Registration>("auth/register", Registration(email, username, password)) }
        // The new account's session lasts until it signs in, so its trial can be scheduled.
        backend.token = registered.token
        registered.unlockAt
    }

    suspend fun scheduleTrialSubscription(unlockAt: Long, autoRenew: Boolean): Result<Unit> =
        resultOf { backend.post<Unit, TrialRequest>("subscription/trial", TrialRequest(unlockAt, autoRenew)) }

    /**
     * Being inline lets the block run in the caller's suspend context.
     */
    private inline fun <T> signUp(call: () -> T): T = try {
        call()
    } catch (e: BackendException) {
        // Answers below 500 are rethrown unchanged as BackendException; only 500 and above are
        // turned into AmazonServiceException.
        if (e.code < 500) throw e
        // The code and message carry over, so a 503 answer gives statusCode 503.
        throw AmazonServiceException(e.message).apply { statusCode = e.code; errorMessage = e.message }
    }
}
