/*
 * The three progress states LessonModel.status can take.
 */
package progress

enum class ProgressStatus { LOCKED, IN_PROGRESS, COMPLETED }
