package events

/** Screen views, sent as the screens' first event. */
sealed interface ViewEvent {
    /**
     * One data object per screen view, none carrying any data.
     */
    sealed interface View : ViewEvent {
        data object LessonCompleteView : View
        data object LessonReviewView : View
    }
}
