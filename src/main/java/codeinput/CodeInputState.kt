/*
 * Holds the typed code, whether the field has focus, and an optional error; it starts empty and
 * without error.
 */
package codeinput

import apiresult.ErrorResult

data class CodeInputState(val code: String = "", val isFocused: Boolean = false, val error: ErrorResult? = null)
