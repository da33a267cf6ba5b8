package result


/** The outcome of a backend call: its data, or the kind of error that stopped it. */
sealed interface Result<out T>

data class ResultSuccess<out T>(val data: T) : Result<T>

data class ResultError(val error: ErrorType, val message: String? = null) : Result<Nothing>, apiresult.ErrorResult

/** Runs [call] and turns a failure into the matching [ResultError]. */
suspend fun <T> resultOf(call: suspend () -> T): Result<T> = try {
    ResultSuccess(call())
} catch (e: io.telvador.finelo.app.BackendException) {
    ResultError(ErrorType.of(e.code), e.message)
} catch (e: java.io.IOException) {
    ResultError(ErrorType.NETWORK, e.message)
}
