/*
 * Serializable arguments whose defaults let them decode even when the JSON omits both fields.
 */
package questparams

@kotlinx.serialization.Serializable
data class CompleteQuestParams(val lessonId: String = "", val streakUpdated: Boolean = false)
