/*
 * A serializable course entry; locked falls back to false when the JSON omits it.
 */
package model

import kotlinx.serialization.Serializable

@Serializable
data class CourseSummary(val id: String, val title: String, val level: String, val locked: Boolean = false)
