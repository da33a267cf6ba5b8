// Stand-in for Google Play's in-app review, which is not here: the app-review screen is handed it
// and asks nothing of it.
package appreview

/**
 * Has no state, so any two instances behave the same.
 */
class AppReviewManager
