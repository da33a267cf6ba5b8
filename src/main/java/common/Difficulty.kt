/*
 * The three challenge difficulty levels shared across the challenge screens.
 */
package common

enum class Difficulty { BEGINNER, INTERMEDIATE, ADVANCED }
