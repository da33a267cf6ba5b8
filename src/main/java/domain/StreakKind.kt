/*
 * The two kinds of streak kept apart: learning and investing.
 */
package domain

enum class StreakKind { LEARNING, INVESTING }
