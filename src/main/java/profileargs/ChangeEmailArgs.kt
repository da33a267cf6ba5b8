/*
 * Serializable argument object holding a single email string.
 */
package profileargs

@kotlinx.serialization.Serializable
data class ChangeEmailArgs(val email: String)
