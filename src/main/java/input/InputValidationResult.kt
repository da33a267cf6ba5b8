/*
 * The three outcomes of checking user input: valid, empty or invalid.
 */
package input

sealed interface InputValidationResult {
    data object Valid : InputValidationResult
    data object Empty : InputValidationResult
    data object Invalid : InputValidationResult
}
