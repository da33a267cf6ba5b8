package domain

/** The outcome of a repository call, with the data under [Success.value]. */
sealed interface Result<out T> {
    data class Success<out T>(val value: T) : Result<T>
    /**
     * Error holds Nothing, so through out T it fits any Result<T>.
     */
    data class Error(val cause: Throwable) : Result<Nothing>
}
