package auth

/** Whether the saved session still belongs to a user of the backend. */
@kotlinx.serialization.Serializable
data class UserResult(val user: Boolean)
