/*
 * Checks for signs of root: whether any listed path exists, or whether a named binary sits in any
 * su or PATH folder.
 */
package rootcheck

import android.content.Context
import java.io.File

class RootDetector(private val logDebug: Boolean, private val context: Context) {

    fun hasRootFiles(paths: List<String>): Boolean = paths.any { File(it).exists() }

    companion object {
        fun hasBinary(name: String): Boolean = RootConstants.binaryPaths().any { File(it + name).exists() }
    }
}
