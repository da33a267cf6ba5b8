/*
 * Error kinds a backend call can end in.
 */
package result

enum class ErrorType {
    NETWORK, UNAUTHORIZED, NOT_FOUND, CONFLICT, INVALID, SERVER, EXPIRED, UNKNOWN;

    companion object {
        /**
         * Example: 403 gives UNAUTHORIZED, 503 gives SERVER and 302 gives UNKNOWN; NETWORK and
         * EXPIRED never come from a status code.
         */
        fun of(httpCode: Int): ErrorType = when (httpCode) {
            401, 403 -> UNAUTHORIZED
            404 -> NOT_FOUND
            409 -> CONFLICT
            400, 422 -> INVALID
            in 500..599 -> SERVER
            else -> UNKNOWN
        }
    }
}
