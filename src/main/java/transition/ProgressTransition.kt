/*
 * Two progress changes: from locked to in progress, then to completed.
 */
package transition

enum class ProgressTransition { LOCKED_TO_IN_PROGRESS, IN_PROGRESS_TO_COMPLETED }
