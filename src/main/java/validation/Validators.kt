package validation


class EmailValidator {
    fun validate(email: String): EmailValidationResult = when {
        email.isBlank() -> EmailEmpty
        EMAIL.matches(email.trim()) -> EmailValid
        else -> EmailInvalid
    }

    private companion object {
        val EMAIL = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
    }
}

/** Injected into registration beside the rules it checks itself. */
class PasswordValidator
