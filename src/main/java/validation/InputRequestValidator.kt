package validation

import input.InputValidationResult

/** A free-text answer is valid with 3 to 500 characters that are not all spaces. */
class InputRequestValidator {
    fun validate(text: String): InputValidationResult = when {
        text.isBlank() -> InputValidationResult.Empty
        // Length counts after trimming: "  ab  " is Invalid, while all spaces is Empty.
        text.trim().length in 3..500 -> InputValidationResult.Valid
        else -> InputValidationResult.Invalid
    }
}
