/*
 * Writes root-check warnings to the Android log under one fixed tag.
 */
package rootcheck

import android.util.Log

object Logger {
    private const val TAG = "RootCheck"

    fun logDetection() {
        Log.w(TAG, "Root detected")
    }

    fun warn(message: String) {
        Log.w(TAG, message)
    }
}
