package io.telvador.finelo.core.domain

/** The outcome of a repository call, with the data under [Success.data]. */
sealed interface Result<out T> {
    data class Success<out T>(val data: T) : Result<T>
    data class Error(val cause: Throwable) : Result<Nothing>
}

/**
 * Cancellation is rethrown so a cancelled caller stops instead of getting Result.Error; Throwables
 * that aren't Exceptions propagate.
 */
suspend fun <T> resultOf(call: suspend () -> T): Result<T> =
    try { Result.Success(call()) } catch (e: Exception) { if (e is kotlinx.coroutines.CancellationException) throw e; Result.Error(e) }
