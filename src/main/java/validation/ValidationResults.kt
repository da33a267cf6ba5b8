package validation

sealed interface EmailValidationResult
data object EmailValid : EmailValidationResult
data object EmailEmpty : EmailValidationResult
data object EmailInvalid : EmailValidationResult

/**
 * UsernameInvalid means a wrong form; UsernameTaken means the backend refused a well-formed name.
 */
sealed interface UsernameValidationResult
data object UsernameAvailable : UsernameValidationResult
data object UsernameTaken : UsernameValidationResult
data object UsernameInvalid : UsernameValidationResult

/** The password rules a password fails: shorter than six, no lowercase letter, no digit, no match. */
data object PasswordRuleEmpty
data object PasswordRuleLowercase
data object PasswordRuleDigit
data object PasswordRuleMismatch
