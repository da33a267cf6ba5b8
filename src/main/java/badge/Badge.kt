/*
 * Progress badges, each a singleton carrying the title it shows, from not started through to
 * certificate issued.
 */
package badge

sealed class Badge(val title: String)
data object BadgeIdle : Badge("Not started")
data object BadgeInProgress : Badge("In progress")
data object BadgeCompleted : Badge("Completed")
data object BadgeReady : Badge("Ready to claim")
data object BadgeIssued : Badge("Certificate issued")
