/*
 * An input field's text and error flag, empty and without error by default.
 */
package input

data class InputRequestState(val text: String = "", val isError: Boolean = false)
